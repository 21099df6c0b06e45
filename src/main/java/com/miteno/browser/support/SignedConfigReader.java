package com.miteno.browser.support;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads ".hsconfig" from external storage. The file holds a JSON payload followed by a base64 RSA
 * block between BEGIN and END SIGNATURE markers. The payload is accepted only if the decrypted
 * block contains the payload's SHA-512 hex.
 */
public class SignedConfigReader {
	private final String TAG = getClass().getSimpleName();
	private static SignedConfigReader instance = new SignedConfigReader();

	private String configContents;
	private String vendor;

	public static SignedConfigReader getInstance() {
		return instance;
	}  

	private SignedConfigReader() {}

	public String getVendor() {
		// Only a non-null vendor is cached. A missing file, a failed check or a missing key
		// rereads the file on the next call.
		if (vendor == null) {
			configContents = readFileContents(Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/.hsconfig");
			if (configContents == null)
				return null;
			String jsonConfigString = extractPayload(configContents);
			String encryptedSignature = extractSignature(configContents);
			PublicKey publicKey = loadPublicKey();
			String decryptedSignature = decryptSignature(publicKey, encryptedSignature);
			String jsonHash = Hasher.hash(jsonConfigString);
			// Any failed step yields null and ends here. contains() lets the trimmed decrypted
			// block carry other text around the hash.
			if ((jsonHash == null) || (decryptedSignature == null) ||
				(!decryptedSignature.contains(jsonHash)))
			{
				// Something went wrong; refuse to continue any further
				Log.e(TAG, "Unable to confirm authenticity of the config file");
				return null;
			}
			JSONObject jsonObject = parseJson(jsonConfigString);
			vendor = vendorFromJson(jsonObject);
		}
		return vendor;
	}

	private String getConfigPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/.hsconfig";
	}

	public boolean hasConfigFile() {
		File configFile = new File(getConfigPath());
		// configFile is never null after new. This checks existence only, not the signature.
		return (configFile != null && configFile.exists());
	}

	private String readConfigFile() {
		return readFileContents(getConfigPath());
	}

	/**
	 * Same check as getVendor(), but it does no parsing or caching and rereads the file on every
	 * call.
	 */
	public boolean isSignatureValid() {
		boolean signatureValid = false;
		String configContents = readConfigFile();
		if (configContents != null) {
			String jsonConfigString = extractPayload(configContents);
			String encryptedSignature = extractSignature(configContents);
			PublicKey publicKey = loadPublicKey();
			String decryptedSignature = decryptSignature(publicKey, encryptedSignature);
			String jsonHash = Hasher.hash(jsonConfigString);
			if ((jsonHash == null) || (decryptedSignature == null) ||
					(!decryptedSignature.contains(jsonHash)))
			{
				signatureValid = false;
			} else {
				signatureValid = true;
			}
		}
		return signatureValid;
	}

	private String extractPayload(String configContents) {
		if (configContents == null)
			return null;
		// The payload includes the newline before the marker, because readFile ends every line
		// with '\n'. The hash covers exactly that text. Without the marker there is no payload.
		int begin = configContents.indexOf("-----BEGIN SIGNATURE-----");
		if (begin < 0)
			return null;
		return configContents.substring(0, begin);
	}

	private String extractSignature(String configContents) {
		if (configContents == null)
			return null;
		String beginMarker = "-----BEGIN SIGNATURE-----";
		int begin = configContents.indexOf(beginMarker);
		int end = configContents.indexOf("-----END SIGNATURE-----");
		// A missing marker, or END before BEGIN, leaves no signature.
		if (begin < 0 || end < begin + beginMarker.length())
			return null;
		return configContents.substring(begin + beginMarker.length(), end);
	}

	private String vendorFromJson(JSONObject jsonObject) {
		String result = null;
		if (jsonObject != null) {
			try {
				// Expects {"configuration": {"miteno.vendor": ...}}. A missing key is caught
				// and yields null.
				result = jsonObject.getJSONObject("configuration").getString("miteno.vendor");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private JSONObject parseJson(String jsonConfigString) {
		JSONObject result = null;
		if (jsonConfigString != null) {
			try {
				result = new JSONObject(jsonConfigString);
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
			}
		}
		return result;
	}

	private PublicKey loadPublicKey() {
		PublicKey publicKey = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The key is a base64 X.509 public key. If it fails to load, publicKey stays null and
			// decryptSignature then returns null.
			byte[] publicBytes = Base64.decode(
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxQkvWA8MHOp9fpM2MVFwNzktfffwiab6BM9efBkcWtqkL5iJDbA8N3NNBSVvW7QDO2ODN1Ak5fN0hM67TuxbGDLt+0qnQvqmobcwhTHiekrUaF9aA5pnP23hAiKj9saaME3E0EfpliyZWnpGCmV1Ahj8nkXsSEI8Ol3OFQduqKT+zt/2Kwf0V93NLTjUi3bgiW4Q2jQhivZUhv3Oo7oklEl0Qya3Ok05iuh15oVOyQcfJIKsCWUuTOY1bELHW4XXcNZz7IdhacOEnfboZuxdo9ewXWolbrYEp1gcEKtvwR9ifG8UF0wjE0dZDVwP8QGa3w7ek0tQKzKftB6Vp4XHTQIDAQAB".getBytes(), Base64.DEFAULT);
			publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(publicBytes));
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return publicKey;
	}

	private String decryptSignature(PublicKey key, String encryptedSignature) {
		String result = null;
		try {
			// A null key or null signature throws inside the try, so the method returns null.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] encryptedBytes = Base64.decode(encryptedSignature.getBytes(), Base64.DEFAULT);
			result = new String(cipher.doFinal(encryptedBytes)).trim();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return result;
	}

	private String readFileContents(String path) {
		return readFile(new File(path));
	}

	private String readFile(File file) {
		// Every line, including the last, ends up followed by '\n', whatever the file's original
		// line endings. A missing or unreadable file returns null.
		StringBuilder contents = new StringBuilder();
		try {
			// use buffering, reading one line at a time
			// FileReader always assumes default encoding is OK!
			BufferedReader input = new BufferedReader(new FileReader(file));
			String line = null; // not declared within while loop
			/*
			 * readLine is a bit quirky : it returns the content of a line MINUS
			 * the newline. it returns null only for the END of the stream. it
			 * returns an empty String if two newlines appear in a row.
			 */
			while ((line = input.readLine()) != null) {
				contents.append(line);
				contents.append('\n');
			}
			input.close();
		} catch (IOException ex) {
			Log.e("ExtStorageConfig", ex.toString());
			return null;
		}
		return contents.toString();
	}
}
