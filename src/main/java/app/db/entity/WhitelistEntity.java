/*
 * Room table of string key-value pairs; key is the non-null primary key, so one row exists per
 * key.
 */
package app.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class WhitelistEntity {
    @PrimaryKey
    @NonNull
    public String key;
    public String value;
    public WhitelistEntity(@NonNull String key, String value){
        this.key = key;
        this.value = value;
    }
}
