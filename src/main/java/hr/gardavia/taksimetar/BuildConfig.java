package hr.gardavia.taksimetar;

public final class BuildConfig {
  public static final String APPLICATION_ID = "hr.example.taksimetar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "0.42";
  public static final boolean DEBUG = false;
  public static final String POSLUZITELJ = System.getProperty("taksimetar.posluzitelj", "https://taksimetar.example");
  public static final String WEB = System.getProperty("taksimetar.web", "https://taksimetar.example");
  public static final String MAPS_KEY = "zamjenski-kljuc";
  public static final String MAPS_KEY_IMA = "";
  public static final String FISKAL_PAKET = "hr.example.fiskal";
}
