/*
 * Contract for the block-list store: open it, create or drop tables, count rows and load blocked
 * numbers.
 */
package antispam;

import java.util.List;

import model.Label;

public interface BlockList {
	public boolean open();
	public boolean createTables(int dropOld_type);
	public int getTableCount(String tableName);
	public boolean loadBlockedNumbers(List<Label> labels);
}
