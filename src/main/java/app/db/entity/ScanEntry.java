/*
 * Room table of title and body text rows; rowId stays 0 in the constructor, so Room generates it
 * on insert.
 */
package app.db.entity;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity
public class ScanEntry {
    @PrimaryKey(autoGenerate = true)
    public long rowId;
    public String title;
    public String body;

    public ScanEntry(String title, String body){
        this.title = title;
        this.body = body;
    }
}
