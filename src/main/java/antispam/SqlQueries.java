/*
 * Builds SQL text that drops a table or counts its rows under the alias sum or tbl_count.
 */
package antispam;

public class SqlQueries {
	public static String buildDropTableSql(String tableName){
		return "DROP TABLE IF EXISTS " + tableName + ";";
	}
	
	public static String buildCountSql(String tableName){
		return "SELECT count(*) as sum from " + tableName;
	}
	
	public static String buildTableCountSql(String tableName){
		return "SELECT count(*) as tbl_count FROM " + tableName + ";";
	}
}
