package u4;

import app.antimalware.config.AntimalwareIni;

/**
 * Where AppPrefs takes its defaults from: the anti-malware ini.
 */
public class DefaultValues {
    public static AntimalwareIni get() {
        return AntimalwareIni.getInstance();
    }
}
