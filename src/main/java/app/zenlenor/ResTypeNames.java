/*
 * Turns a resource type code into a comma-separated list of localised names, looked up through
 * KeyCodeTable.primaryKeys. Zero gives the name at index 0. So does a code whose items include
 * none from 1 to the table's last index.
 */
package app.zenlenor;

import android.content.Context;

import app.url.CategoryUtils;
import com.pelsavio.tmmssuite.core.sys.Log;
import keymap.KeyCodeTable;

import java.util.List;

public class ResTypeNames {

  public static String describeResType(int resType, Context context) {
    if (resType == 0) {
      return context.getString(KeyCodeTable.primaryKeys[resType]);
    }
    List<Integer> types = CategoryUtils.getResTypes(resType);
    String typeNames = "";
    for (Integer type: types) {
      Log.debug("resType=" + resType + ", resTypeItem=" + type);
      // Index 0 and out-of-range items are skipped here; index 0 serves only as the fallback.
      if (type > 0 && type < KeyCodeTable.primaryKeys.length) {
        typeNames += String.format("%s, ", context.getString(KeyCodeTable.primaryKeys[type]));
      }
    }
    // Strips the trailing ", ": for two items the text "A, B, " becomes "A, B".
    if (typeNames.length() > 2) {
      typeNames = typeNames.substring(0, typeNames.length() - 2);
    }
    if (typeNames.isEmpty()) {
      typeNames = context.getString(KeyCodeTable.primaryKeys[0]);
    }
    return typeNames;
  }
}
