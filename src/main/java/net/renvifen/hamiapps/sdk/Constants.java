/*
 * Holds the SDK's shared constants: component and action names, intent extra keys, a URL prefix
 * and the log switches. It also builds one DSA public key from a hex-encoded X.509 key spec while
 * the class loads. Intent extras are read by key string, so these key values must stay the same
 * wherever they are sent and received.
 */
package net.renvifen.hamiapps.sdk;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import net.renvifen.hamiapps.sdk.utility.MiscUtility;
import net.renvifen.hamiapps.sdk.utility.SDKLog;

public class Constants
{
	public static final String TAG = "Constants";
	// for sdk
	public static final String TYPE = "PRODUCT";
	/**
	 * An int, meant for the INTENT_EXTRA_INT_SDK_VERSION extra, whose name says it carries an int.
	 */
	public static final int VERSION = 2;
	
	// intent extra
	public static final String AM_PACKAGE_NAME = "net.renvifen.hamiapps.am";
	/**
	 * Each name gives the type of its extra (STRING or INT). The receiving side must read it with
	 * the matching getter, or it gets the default value.
	 */
	public static final String INTENT_EXTRA_STRING_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String INTENT_EXTRA_INT_SDK_VERSION = "SDK_VERSION";
	public static final String INTENT_EXTRA_INT_LICENSE_TYPE = "LICENSE_TYPE";
	
	// activity, receiver...
	public static final String AM_LICENSE_ACTIVITY = "net.renvifen.hamiapps.am.license.LicenseActivity";
	public static final String AM_UPDATE_AM_ACTIVITY = "net.renvifen.hamiapps.am.update.UpdateAMActivity";
	public static final String AM_USAGE_RECEIVER = "net.renvifen.hamiapps.am.usage.UsageReceiver";
	
	// action
	public static final String ACTION_CHECK_LICENSE = "net.renvifen.hamiapps.am.action.CHECK_LICENSE";
	public static final String ACTION_UPDATE_AM = "net.renvifen.hamiapps.am.action.UPDATE_AM";
	public static final String ACTION_APP_LAUNCH = "net.renvifen.hamiapps.am.action.APP_LAUNCH";
	
	public static final String INTENT_EXTRA_STRING_LICENSE_DATA = "LICENSE_DATA";
	public static final String INTNET_EXTRA_STRING_LICENSE_SIGNATURE = "LICENSE_SIGNATURE";
	public static final String INTNET_EXTRA_STRING_IMEI = "IMEI";
	
	/**
	 * Ends with "?" so query parameters can be added directly, as "name=value" pairs joined by
	 * "&".
	 */
	public static final String GET_AM_URL = "http://store.example/buy/GetHam?";
	
	/**
	 * Private, so it is used only by the static block below. MiscUtility.hexStringToByteArray
	 * turns it into bytes, which are then read as an X.509 SubjectPublicKeyInfo.
	 */
	private static final String X509_ENCODED_KEY_SPEC = "308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a03818500028181009c4525a127a3e835f32efa8602703761fea62810f64f142002bdf912e66b2ef552ff8b224429bf88feb0766915ec088757a9f481f51cf8e922fe9f809bf73d28ce1915a43d32318ceacb98d8f85105175ef82a2af0223761fc3ea3eb1669dd88f80f36ef1686fd8f1116880cf96aee57723b7c0705561135585de134c4e48f08";
	public static final String SIGNATURE = "308205a830820390a00302010202044b95f6e2300d06092a864886f70d0101050500308194310b3009060355040613025457310f300d0603550408130654616977616e310f300d0603550407130654616970656931233021060355040a131a4368756e676877612054656c65636f6d20436f2e2c204c74642e31273025060355040b131e54656c65636f6d6d756e69636174696f6e204c61626f7261746f72696573311530130603550403130c5473756e676c696e204873753020170d3130303330393037323130365a180f32303932303432373037323130365a308194310b3009060355040613025457310f300d0603550408130654616977616e310f300d0603550407130654616970656931233021060355040a131a4368756e676877612054656c65636f6d20436f2e2c204c74642e31273025060355040b131e54656c65636f6d6d756e69636174696f6e204c61626f7261746f72696573311530130603550403130c5473756e676c696e2048737530820222300d06092a864886f70d01010105000382020f003082020a0282020100bbd0aea9dbb2c813bca3770a8279c03c7128ebff1636d84dfa74fa689c8af35e08cbe8b74919b6728a70102de3f8a270068a23d34d6b800a5abbf76a4e4c35092f6c161c8f9389061f6ca6ee9b009c7f7d3d7f6935808e3dc4c9f5cbf4d315a557729f28a789e14d6b33e4a86d7f7c691ba323d0b7d2526fa7545bfa65ec5063bfd362cb21f83998ca318d38957cff42ff1f1a4a3fb10089fec75de26f31c3f5323c064f279869966dbeb3e81fff01d30ee6ee58a5685bf6c10789f766d95ce5fe6cea72ab173c31ff57170039d6bdee485688d259c2cf6079943ed35e57e2301527965503245af465f2f2f3885c5842d20b46619d80c802a1c64a85a1726273e422bee593a58302ed606ea0fdb82d60840241595e0215306dbd37dee2a875b13fd4d8a7d9cd969896e6d85a045da64d9684bc4363a81317a2c38fe00216f11d758b0ac7c3dbf37d08ad0ba933e5471b1818c6fbc2740570b63d32c47e5702942bf8eddafe4ca3bc2256762aa4af9bd89e8293c519fc6ddec054e05121f2aab7eb03e1bfe60e4e7e25d2d9406dfe5505eb918b257cc4efeed74a8be6b00f37fb0a1e58bbd64866be85614a5b602871c02e61f8c10bfe8b05b8274b102e94f7ffdb7558966666fe727eaecf0d1ae4995d911e0c9f5ec62dcbd8b93ab7966a60917580cb18e9a24d50e64ce5e2e4c7f708d7e2a7c065a4e0515dd9e60c2043fcb70203010001300d06092a864886f70d010105050003820201009ef9a3f9a1fe45225075c08e4f1b237657f900b7a9a17daa91174935bcd1fe4230441a5731d484196e9a778e7e1f3a0561d648bf73c1ae009ed1e025ecca0d2f5c1cfbeaf08c35341f65d6e33e69d376bcb5c3bf0e5bd6ebaec9cb150eec72e67d118ab7612d43fbfd87df085b7773883efe55fbf659d39f3fe7c08f6af4a9aac9a93e43fdbcc021cb43f8d8716ced48ae8212ec53f96a064c0c5ea7b4ec7d38e9f4044bfec7f482814d5779afb93346ef009f66b1a14f7b6d1871b3943cea86fe1c20ececd48289063f75ea04e552fe5d479a945d616f54499f968a07c2c9df6a0e5783a462306b1a5a032689a44d1e9a0175bf74e7062fb941e19e4be9e283cbea1d4ea8746ae9b4901b9a6858b94f0272e74883165532ca7f35d1bfbec5ea49cc18235187bc0299932a007bba80b592e9a5fb36f3416a13f5be92ca76385ae7f97e5822aa4628e14e4fb5c9586d7437998269d6f0450d453d913b20ae09547f1467543cf582a4038294392651b83a74af1e284795c36aaa0d3187ee6250fdef53dd9a0b3e1cf5330d506eb95c63eda79f3ef8c4795eb4a0d89aba1f70322d62bb4ae8a98feb81dcfe86db826210eb0b941c50cbb7e3ba76c42cd79020fbf3ae1f03fabfef56f79e987a21b6daf1fc852dde1e8fb5dc43932b1554d0ee31c72b728974e026e5f06854b1a4b83472dc00fa3264307c44ba1d0e01e6fa92c5a8";
	/**
	 * Not final and null at first. It is set only if the static block succeeds, so callers must
	 * allow for null.
	 */
	public static PublicKey PUBLIC_KEY = null;
	
    static {
    	try {
    		// Any failure here leaves PUBLIC_KEY null instead of stopping the class from loading.
    		// That includes the "DSA" algorithm not being available, or the decoded bytes not
    		// being a valid key spec. The failure is only logged.
    		KeyFactory keyFactory = KeyFactory.getInstance("DSA");
    		X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(MiscUtility.hexStringToByteArray(X509_ENCODED_KEY_SPEC));
    		PUBLIC_KEY = keyFactory.generatePublic(publicKeySpec);
    	}
    	catch (Exception e) {
    		// LOG_ERROR is declared later in the class, but it is a compile-time constant, so its
    		// value (true) is already known when this block runs.
    		if (Constants.LOG_ERROR) SDKLog.e(TAG, e.toString());
    	}
    }
	
	/**
	 * Each flag below copies the one above it, so this one switch controls four levels. Setting it
	 * to true makes LOG_DEBUG, LOG_INFO and LOG_WARN true as well. LOG_ERROR is set on its own and
	 * stays true either way.
	 */
	public static final boolean LOG_VERBOSE = false;
	public static final boolean LOG_DEBUG = LOG_VERBOSE;
	public static final boolean LOG_INFO = LOG_DEBUG;
	public static final boolean LOG_WARN = LOG_INFO;
	/**
	 * Because these flags are compile-time constants, checks like "if (Constants.LOG_ERROR)" are
	 * decided when the code is compiled. Calling code must be recompiled after a flag changes.
	 */
	public static final boolean LOG_ERROR = true;
}
