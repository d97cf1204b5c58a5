package net.ixvatro.sqmk.android.lib.res.strings;

import android.net.Uri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.ixvatro.sqmk.android.lib.utils.ResDecoder;

public class IXVATROUrls {

	/**
	 * Host used as the URI authority; its initial value is set below, and setDomain overwrites it.
	 */
	private static String sDomain;
	static {
		// Runs before the constants below in textual order, giving buildUri a default host without
		// any setup call.
		sDomain = ResDecoder.www("6e6a2ad32bc87282d43dd53fd62dd771d83cd930da71db13dc10dd07de1bdf09e04be108e202e31c872b5fcbd5ecd26629d37c87db7da42bc24588cb2905f6014cbdd36a00000048");
	}

	/**
	 * buildUri compares this with the last character of a segment, so it matches only if it is
	 * exactly one character long.
	 */
	public static final String URI_SEPARATER = ResDecoder.www("8cdeafd4b30ba2577c2b8d12d18c0534750d10532cddb773fca4c48c6f2aef650630ddd50000002e");
	/**
	 * appendParams strips just one leading character, so its output is a clean join only if this
	 * is one character long.
	 */
	public static final String PARAM_SEPARATER = ResDecoder.www("51eea77c30c8bda8cf93b963fba8a8b4a547160d551f1b5ab8020c0e678a66b30e4cdc4736a30000004c");

	public static final String IXVATRO_SHEME = ResDecoder.www("a9012ec0d9345ff46ec47ed48ea0e0eb1059697e15e05ae95e91c40b00000030");
	public static final String IXVATRO_SHEME_S = ResDecoder.www("1415084fd88e7f582492fd10b5fe6f31c7fb0f6535ea9e060c1793dc33e8f3f9c409d419a4298e19d4844a1b0000004a");
	public static final String IXVATRO_SITE = ResDecoder.www("46eec7c05737a5adbf7259042f7da6edb6fdc72dd4bb66b4042f0000002c");

	public static final String IMEI_SUFFIX = ResDecoder.www("c4c7f3c8be7a05e3f941fa1bfb41fc15fd12fe00ff04001101060208030e0419054206100715084f09110aea0bf40ce00db15700ff93261c2d7c0aaccd5b7be8f72623ad808400000086");
	public static final String SP_PATH = ResDecoder.www("d9d8cb1ff29ce91f663a4ba2363ee7b8c9c6ca99cb9bfe2d9602ecdac30a993c002e12db0000003e");

	/**
	 * Like every constant in this class, it is final and computed a single time when the class is
	 * initialized.
	 */
	public static final String RES_LIST_PATH = ResDecoder.www("43a1626a5f966fa67e168e669a118f6dcd1ac8d043cb1c0aaab63f755555608570c5852591f5a0f5bf05cae5dd05ee65ff760c961ef62f4633ff6ca600000066");
	public static final String APP_CAMPAIGN_PATH = ResDecoder.www("f53e4ec443765bd8a1dd6b2185cb79487a3e7b617c637d3b7e747f66806781378258836a846b855f867c8773886f89418a488b458c4d8d0b8e568f57904a91439206bbe0fb2d42317ea33b2dcdb6753908dd22738074000000a6");
	public static final String APP_CAMPDISTCD_PATH = ResDecoder.www("0ab1bfe053bf1cc00ec10fc2afc3c0c4f2c5f3c6c7c7e4c8ebc9f7cacccbe0ccf9cdffcecfcfe9d0a1d1fcd2e1d3fcd4f9d5bca07bfc7e0185800209c279d134fc78da05f4269843e076bf44a15dbfbb56bc9079abfd0000005a");
	public static final String APP_CAMPINFO_PATH = ResDecoder.www("f7b3b7d0fcb0fdaefe96ff8e0087018d02cc03970494058b068c07c7913c4328159f87e4bd00ba2c1002a483effff0a2f1a2f2fcf3b5f4a5f5a6f6f8f799f8a9f9aacf8a99f80000004a");
	public static final String APP_GETDATE_PATH = ResDecoder.www("09c7e576cc88ab370d18e02e7badadf6c452c46774775482949664a784b794c254d4c4e694f79504a516e52645374543d556056655778587d59386946a6a570fcd04574b8daac4a433c77ecc0000007e");

	public static final String BROWSER_LOGIN_SUCCESS = ResDecoder.www("9fbcae7c82a892a996aa8dabc0ac98ad90ae92af8db09aff526de5c05b9b135a13c7d00de859435a4213dd567b5a65a49ca5296d3af60000005a");
	public static final String BROWSER_LOGIN_FAIL = ResDecoder.www("ac5bdccaa6d4a7cfa886a9deaad2abd0acb3ada4aeedafa5b0a5b1a9b2b5b3a2d6637c7e69295ff03d01c64e57bc5d23a18da2dfa3d9caa40c9c0000004c");
	public static final String BROWSER_OPEN_EXTERNAL = ResDecoder.www("8174d10688d889da8ac58bd28c978ddb8ec88fd490cb91ce92db93cd6ba5a69b71aa73074bc41ed8b14b933bbea3beef0e15190200db6b187f30dff280c581c382da83ca84de85c5c88608780000008a");
	public static final String BROWSER_OPEN_EXTERNAL_SPLITTER = ResDecoder.www("20b02ceee4da49ed71ae995be69446a436b5caf950cd68300000001a");
	public static final String BROWSER_RESTART = ResDecoder.www("52d8f1e36d5e7c8e887e9ddead3ebafecb2eda7eeecefb6f0a0f1b5f2b3f3a9f4bbf5be18021524b4a389a0d5b25d531d239e7ee2dee3d6eb4dcedde00000042");

	/**
	 * Header names are kept here as constants.
	 */
	public static final String HTTP_HEADER_X_SQSM_SESSION = ResDecoder.www("8c015de991cea15eb02ec01ed1aee1bef1b2280f6ddf25a168d4e8319f0e86ee60eeb751af4e0000003a");
	public static final String HTTP_HEADER_COOKIE = ResDecoder.www("26851014422e07a1f8aed48cc7282ca456325bd9562da44db67dc66dd61de62df69c64bff2a69d0d00000032");
	public static final String HTTP_HEADER_ACCEPT_LANGUAGE = ResDecoder.www("bcb34b3dc983d943e9c3f89409c4199429a6455e957af4a0045042ffbcde5d27636b35e9d2408bd877acb47386134b03591369037913885398232add7af300000044");
	public static final String HTTP_HEADER_REQOTH = ResDecoder.www("c9d140c95ecf5fdb60ce61af62b563aaa6ff22fd2d1c1df31b1259937105b7ab15572b77d42e8038bae1c3d800000050");
	public static final String HTTP_HEADER_RESOTH = ResDecoder.www("c9436a93f4785489ad40e60230924dc19e1b377ec8b1edbe305ce4b53f01e219a9498bc69fd2f439f448fb04d50900000050");

	/**
	 * Puts the separator before each value, then deletes the first character. With values "a=1"
	 * and "b=2" and a one-character separator S, the builder holds "Sa=1Sb=2", which becomes
	 * "a=1Sb=2".
	 */
	public static String appendParams( String... params ) {
		StringBuilder uri = new StringBuilder();
		for( int i = 0; i < params.length; i++ ) {
			uri.append( IXVATROUrls.PARAM_SEPARATER ).append( params[i] );
		}
		// With no arguments nothing was appended, so the delete is skipped and "" is returned.
		if( uri.length() > 0 ) {
			uri.deleteCharAt(0);
		}
		return uri.toString();
	}
	/**
	 * Segments "a", "bS" and "c" with separator S give "aSbScS" in the loop; the trailing S is
	 * then trimmed to "aSbSc". An empty segment adds nothing, not even a separator, and a null
	 * path yields an empty path.
	 */
	public static String buildUri( String protocol, List<String> path, HashMap<String, String> params ) {
		String uri = "";
		if( path != null ) {
			for( int i = 0; i < path.size(); i++ ) {
				String separator = "";
				String segment = path.get(i);
				// A null element in path throws NullPointerException here.
				int pLen = segment.length();
				if( pLen > 0 ) {
					// A separator is added only when the segment does not already end with one, so
					// "bS" does not become "bSS".
					if( !segment.substring(pLen-1).equals(IXVATROUrls.URI_SEPARATER) ) {
						separator = IXVATROUrls.URI_SEPARATER;
					}
				}
				uri = new StringBuilder(uri).append(segment).append(separator).toString();
			}
		}
		int uLen = uri.length();
		if( uLen > 0 ) {
			// Drops a single trailing separator left by the last segment; a path that ends in two
			// separators keeps one of them.
			if( uri.substring(uLen-1).equals(IXVATROUrls.URI_SEPARATER) ) {
				uri = uri.substring(0, uLen-1);
			}
		}
		Uri.Builder builder = new Uri.Builder();
		// protocol is used as given, with sDomain as the host.
		builder.scheme(protocol);
		builder.authority(sDomain);
		builder.path(uri);
		if( params != null ) {
			// HashMap has no defined iteration order, so the query parameters may appear in an
			// order different from the one in which they were inserted; Uri.Builder encodes each
			// key and value.
			for( Iterator<Map.Entry<String,String>> ite = params.entrySet().iterator();
					ite.hasNext(); ) {
				Map.Entry<String, String> entry = ite.next();
				builder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		// toString on the builder builds the Uri and returns its full string form.
		return builder.toString();
	}

	/** getter for other class */
	public static String getDomain() { return sDomain; }
	/** setter for other class */
	public static void setDomain( String domain ) { sDomain = domain; }
}
