/*
 * Deletes one row by id for a Uri of the form table/id, for example items/42. The first path
 * segment is rebuilt into a Uri that the provider maps to a table name, and 42 is matched against
 * _id. The count of deleted rows is stored under returnIntegerKey, and true means at least one row
 * was deleted.
 */
package provider.ops;

import android.net.Uri;

import com.pelsavio.tmmssuite.core.sys.provider.SqliteProvider;

import java.util.List;

import action.Action;

public class DeleteProvider extends Action {
	private String idColumn = "_id";
	
	@Override
	public boolean execute(){
		boolean result = false;
		Uri uri = getValue(SqliteProvider.paramUriKey);
		List<String> paths = uri.getPathSegments();
		String path = paths.get(0);
		// Needs at least two path segments with a numeric second one; otherwise an exception is
		// thrown.
		int id = Integer.parseInt( paths.get(1) );
		SqliteProvider provider = getValue(SqliteProvider.providerKey);
		
		// get table name
		Uri table_uri = uri.buildUpon().path(path).build();
		String tbl_name = provider.getTableName(provider.matchUri(table_uri));
		if( tbl_name != null ){
			int nRowUpdated = getValue(SqliteProvider.tableHelperKey).getWritableDatabase().delete(tbl_name, idColumn + " = ?", new String[]{ String.valueOf(id)});
			putValue(SqliteProvider.returnIntegerKey, nRowUpdated);
			result = (nRowUpdated != 0);
		}
		
		return result;
	}
}
