/*
 * Room table of string key-value pairs, where the non-null key is the primary key and allows one
 * row per key.
 */
package app.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ConfigEntity {
    @PrimaryKey
    @NonNull
    public String key;
    public String value;
    public ConfigEntity(@NonNull String key, String value){
        this.key = key;
        this.value = value;
    }
}
