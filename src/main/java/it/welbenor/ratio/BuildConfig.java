package it.welbenor.ratio;

/**
 * Definizioni di build di Ratio.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "2.38.0";
    public static final int VERSION_CODE = 23800;

    public static final String APPLICATION_ID = "ratio.nixsa.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "sito";
    public static final boolean DEBUG = false;
}
