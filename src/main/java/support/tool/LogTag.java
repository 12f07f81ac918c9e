/*
 * Builds log tags, for example "SupportTool.SoapRequester" for SoapRequester.
 */
package support.tool;

public class LogTag {
    public static String getTag(Class<?> clazz){
        return "SupportTool" + "." + clazz.getSimpleName();
    }
}
