/*
 * Room table of string key-value pairs; the non-null key is the primary key, giving one row per
 * key.
 */
package app.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class SettingEntity {
    @PrimaryKey
    @NonNull
    public String key;

    public String value;

    public SettingEntity(@NonNull String key, String value){
        this.key = key;
        this.value = value;
    }
}
