/*
 * Contract for a database handle: open by name, check its state, query for cursors and run
 * statements.
 */
package antispam;

import android.content.Context;
import android.database.Cursor;

public interface SqlDatabase {
	public boolean isOpen();
	public boolean open(Context context, String dbName);
	public Cursor query(String sql, String[] args);
	public boolean execute(String sql);
}
