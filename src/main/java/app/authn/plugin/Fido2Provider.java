/*
 * Turns a web page's WebAuthn-style JSON requests into calls on the HMS FIDO2 client on Android.
 * startRegistration and startAuthentication parse the JSON into creation or request options, ask
 * the client for a system intent, and launch it on the activity stored by setActivity. Both return
 * true once that request is issued, and the outcome arrives later. onActivityResult converts the
 * system result into a JSON credential with URL-safe, unpadded Base64 fields and passes it to the
 * session. Failures from the intent callbacks or from the result go to session.reportFailure with
 * a message from ErrorCodeTable, but only when a session is set. setActivity must run first,
 * because it creates the client that every other instance method uses.
 */
package app.authn.plugin;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.huawei.hms.support.api.fido.fido2.Algorithm;
import com.huawei.hms.support.api.fido.fido2.Attachment;
import com.huawei.hms.support.api.fido.fido2.AttestationConveyancePreference;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorAssertionResponse;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorAttestationResponse;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorMetadata;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorSelectionCriteria;
import com.huawei.hms.support.api.fido.fido2.AuthenticatorTransport;
import com.huawei.hms.support.api.fido.fido2.Fido2;
import com.huawei.hms.support.api.fido.fido2.Fido2AuthenticationRequest;
import com.huawei.hms.support.api.fido.fido2.Fido2AuthenticationResponse;
import com.huawei.hms.support.api.fido.fido2.Fido2Client;
import com.huawei.hms.support.api.fido.fido2.Fido2Extension;
import com.huawei.hms.support.api.fido.fido2.Fido2Intent;
import com.huawei.hms.support.api.fido.fido2.Fido2IntentCallback;
import com.huawei.hms.support.api.fido.fido2.Fido2RegistrationRequest;
import com.huawei.hms.support.api.fido.fido2.Fido2RegistrationResponse;
import com.huawei.hms.support.api.fido.fido2.Fido2Response;
import com.huawei.hms.support.api.fido.fido2.NativeFido2AuthenticationOptions;
import com.huawei.hms.support.api.fido.fido2.NativeFido2RegistrationOptions;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialCreationOptions;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialDescriptor;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialParameters;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialRequestOptions;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialRpEntity;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialType;
import com.huawei.hms.support.api.fido.fido2.PublicKeyCredentialUserEntity;
import com.huawei.hms.support.api.fido.fido2.UserVerificationRequirement;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the FIDO2 client and uses the activity and session fields inherited from AuthnPlugin,
 * which setActivity and the callbacks read.
 */
public class Fido2Provider extends AuthnPlugin {

	/**
	 * Stays null until setActivity runs; while it is null, isReady and both start methods return
	 * false, and onActivityResult dereferences it without a check.
	 */
	public Fido2Client client = null;


    /**
     * Adds authenticator-specific extension entries to a request's extension map, in place, based
     * on the device's platform authenticators.
     */
    public static void addPlatformExtensions(
            Fido2Client client,
            HashMap<String, Object> extensions) {
        // With no platform authenticator the map is left untouched, so even the AAGUID list entry
        // added at the end is absent.
        if (!client.hasPlatformAuthenticators()) {
            return;
        }
        // Collects only the AAGUIDs of authenticators that pass the fingerprint check; face-only
        // authenticators are logged and add nothing. The list is stored even when it is empty.
        ArrayList<byte[]> aaguids = new ArrayList<>();

        Collection<AuthenticatorMetadata> authenticatorMetadata = client.getPlatformAuthenticators();
        for (AuthenticatorMetadata authenticator : authenticatorMetadata) {
            // UVM mask 2: fingerprint
            if (authenticator.isSupportedUvm(2)) {
                // Attach the AAGUID of this fingerprint authenticator.
                aaguids.add(authenticator.getAaguid());
                // Callers copy the page's extensions into the map first, so these puts overwrite
                // any value the page sent under the same identifier.
                if (authenticator.getExtensions().contains(Fido2Extension.W3C_WEBAUTHN_UVI.getIdentifier())) {
                    extensions.put(Fido2Extension.W3C_WEBAUTHN_UVI.getIdentifier(), true);
                }

                // Add the R+PA+CIBBE Extension Authenticator.
                if (authenticator.getExtensions().contains(Fido2Extension.HMS_R_PA_CIBBE_01.getIdentifier())) {
                    extensions.put(Fido2Extension.HMS_R_PA_CIBBE_01.getIdentifier(), true);
                }
            } else if (authenticator.isSupportedUvm(16)) {
                // UVM mask 16: face
                Log.i("MainActivity", "Lock screen 3D face authenticator");
            }
        }

        // Add the R+A+C+PACL Extension Authenticator.
        extensions.put(Fido2Extension.HMS_RA_C_PACL_01.getIdentifier(), aaguids);
    }

	@Override
    public void setActivity(AuthnWebViewActivity activity) {
		// The client is bound to this activity, and the same activity is the launch target for
		// both system intents.
		this.client = Fido2.getFido2Client(activity);
		this.activity = activity;
	}

	@Override
	public boolean isReady() {
		if (this.client != null) {
			return this.client.isSupported();
		} else {
			return false;
		}
	}

	@Override
	public boolean startRegistration(String json) {
		// A false return means nothing was started and nothing is reported to the session; the
		// caller has to handle it.
		if (this.client == null) return false;
        
        if (this.client.isSupported()) {
        	PublicKeyCredentialCreationOptions options = null;
			PublicKeyCredentialCreationOptions.Builder builder = new PublicKeyCredentialCreationOptions.Builder();
            // Most sections have their own try, so a missing field is only logged and leaves that
            // builder property unset, and build() still runs.
            try {
                JSONObject jsonObject = new JSONObject(json);
                // attributes with minimum requirement
                try {
                    // rp and user share one try, so a missing rp also leaves the user unset.
                    JSONObject rp = jsonObject.getJSONObject("rp");
                    rp.getString("name");
                    String id = rp.getString("id");
                    // The rp id is passed as both arguments of the entity.
                    builder.setRp(new PublicKeyCredentialRpEntity(id, id, null));

                    JSONObject user = jsonObject.getJSONObject("user");
                    String userId = user.getString("id");
                    try {
                        // The user entity gets the id string and also its UTF-8 bytes.
                        builder.setUser(new PublicKeyCredentialUserEntity(
                                userId, userId.getBytes("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        Log.e("MainActivity", e.getMessage(), e);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A missing challenge is only logged, and the options are built without one.
                    builder.setChallenge(Base64JsonCodec.decodeBase64(jsonObject.getString("challenge")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONArray pubKeyCredParams = jsonObject.getJSONArray("pubKeyCredParams");
                    ArrayList<PublicKeyCredentialParameters> parameters = new ArrayList<>();
                    // For [{"alg":a},{"alg":b}] where fromCode rejects b, only a is kept; if every
                    // code is rejected, an empty list is set.
                    for (int i = 0; i < pubKeyCredParams.length(); ++i) {
                    	int algorithm = pubKeyCredParams.getJSONObject(i).getInt("alg");
						try {
							parameters.add(new PublicKeyCredentialParameters(PublicKeyCredentialType.PUBLIC_KEY, Algorithm.fromCode(algorithm)));
						} catch (Exception e) {
							Log.e("HuaweiFido2", e.getMessage(), e);
							continue;
						}
                    }
                    builder.setPubKeyCredParams(parameters);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONArray excludeCredentials = jsonObject.getJSONArray("excludeCredentials");
                    ArrayList<PublicKeyCredentialDescriptor> excludeList = new ArrayList<>();
                    for (int i = 0; i < excludeCredentials.length(); ++i) {
                        JSONObject credential = excludeCredentials.getJSONObject(i);
                        ArrayList<AuthenticatorTransport> transports = new ArrayList<>();
                        // Without a "transports" key the descriptor gets an empty transport list,
                        // and unknown transport names are logged and dropped.
                        if (credential.has("transports")) {
                            JSONArray array = credential.getJSONArray("transports");
                            if (array != null) {
                                for (int j = 0; j < array.length(); ++j) {
                                    String transport = array.getString(j);
                                    try {
                                        transports.add(AuthenticatorTransport.fromValue(transport));
                                        
                                    } catch (Exception e) {
                                        Log.e("HuaweiFido2", e.getMessage(), e);
                                    }
                                }
                            }
                        }
                        try {
                            // A missing id skips only this entry, and an id that decodes to null
                            // or no bytes is left out too.
                            byte[] jsonBytes = Base64JsonCodec.decodeBase64(credential.getString("id"));
                            if (jsonBytes != null && jsonBytes.length != 0) {
                                excludeList.add(new
                                        PublicKeyCredentialDescriptor(
                                        PublicKeyCredentialType.PUBLIC_KEY,
                                        jsonBytes,
                                        transports));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    builder.setExcludeList(excludeList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //Authenticator Selection
				Attachment attachment = null;
                // This block has no try of its own: a JSONException such as
                // "requireResidentKey":"yes" reaches the outer catch, leaves options null and
                // makes the method return false.
                if (jsonObject.has("authenticatorSelection")) {
                    JSONObject obj = jsonObject.getJSONObject("authenticatorSelection");
                    if(obj!=null){
                    	try {
							// A missing "authenticatorAttachment" throws here and is logged;
							// attachment then stays null, and the criteria and platform extensions
							// are built without it.
							attachment = Attachment.fromValue(obj.getString("authenticatorAttachment"));
						} catch (Exception e) {
							Log.e("HuaweiFido2", e.getMessage(), e);
						}
                        // Defaults: resident key not required, and no user-verification value when
                        // the key is absent.
                        Boolean requireResidentKey = false;
                        if (obj.has("requireResidentKey")) {
                            requireResidentKey = obj.getBoolean("requireResidentKey");
                        }
                        UserVerificationRequirement userVerification = null;
                        if (obj.has("userVerification")) {
                            userVerification = UserVerificationRequirement.fromValue(obj.getString("userVerification"));
                        }
                        builder.setAuthenticatorSelection(new AuthenticatorSelectionCriteria(
                                attachment,
                        		requireResidentKey,//resident key
                        		userVerification));//user verification
                    }
                }

				try {
					String attestation = jsonObject.getString("attestation");
        			// An empty string counts as no preference, and a value fromValue rejects is
        			// logged and skipped.
        			if(!attestation.isEmpty()){
						try {
							builder.setAttestation(AttestationConveyancePreference.fromValue(attestation));
						} catch (Exception e) {
							Log.e("HuaweiFido2", e.getMessage(), e);
						}
					}
						
				} catch (JSONException e) {
					e.printStackTrace();
                }
                try {
					HashMap<String, Object> extensionMap = new HashMap<>();
					// A missing "extensions" throws here, so no extensions are set at all, the
					// platform ones included.
					JSONObject extensions = jsonObject.getJSONObject("extensions");
		   			Iterator<String> keysIterator = extensions.keys();
		   			while (keysIterator.hasNext()) {
						String key = keysIterator.next();
						Object value = extensions.get(key);
						extensionMap.put(key, value);
					}
    				// Platform extensions are added only when authenticatorSelection named the
    				// platform attachment; a missing or unparsed attachment leaves attachment null
    				// and skips them.
    				if(Attachment.PLATFORM.equals(attachment)){
						addPlatformExtensions(client, extensionMap);
					}
					builder.setExtensions(extensionMap);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The default is 60*1000 milliseconds, the unit of a "timeout" value taken from
				// the JSON; setTimeoutSeconds gets either in seconds.
				try{
					// Example: "timeout": 90000 gives 90 seconds, and 1500 gives 1 by integer
					// division. A non-numeric value is caught here and leaves the timeout unset.
					builder.setTimeoutSeconds((jsonObject.has("timeout")
						? jsonObject.getLong("timeout")
						: 60*1000) / 1000);
				} catch (JSONException e) {
					e.printStackTrace();
				}

                options = builder.build();
            } catch (JSONException e) {
            	// A malformed top-level JSON leaves options null, and registration returns false
            	// as authentication does.
            	options = null;
                e.printStackTrace();
            }

			if (options == null) {
				Log.i("HuaweiFido2", " something must be wrong. ");
				return false;
			}

			// The request carries no second argument (null).
			Fido2RegistrationRequest request = new Fido2RegistrationRequest(options,null);
			// The callback runs asynchronously, so the method returns true before success or
			// failure is known.
			client.getRegistrationIntent(request, NativeFido2RegistrationOptions.DEFAULT_OPTIONS, new Fido2IntentCallback() {
				@Override
				public void onSuccess(Fido2Intent fido2Intent) {
					// Request code 0 routes the result to the registration branch of
					// onActivityResult.
					fido2Intent.launchFido2Activity(activity, 0);
				}
	
				@Override
				public void onFailure(int errorCode, CharSequence errorMsg) {
					Log.e("HuaweiFido2", "errorCode: " + errorCode + ", errorMsg: " + errorMsg);
					// Without a session the error is only logged.
					if (session != null) {
						// Errors before the system activity runs are named from the
						// "huawei-fido2" table and answer the page's "create" request.
						String errorMessage = ErrorCodeTable.lookupErrorMessage("huawei-fido2", errorCode);
						session.reportFailure("create", errorMessage, String.valueOf(errorMsg));
					}
				}
            });
            return true;
		}
		return false;
	}

	@Override
	public boolean startAuthentication(String json) {
		if (this.client == null) return false;

        if (this.client.isSupported()) {

			PublicKeyCredentialRequestOptions options=null;
			PublicKeyCredentialRequestOptions.Builder builder = new PublicKeyCredentialRequestOptions.Builder();

			// Unlike registration, one try covers everything. A missing rpId or challenge, a
			// malformed allowCredentials entry or a non-numeric timeout leaves options null, and
			// the method returns false.
			try {
				JSONObject jsonObject = new JSONObject(json);
				builder.setRpId(jsonObject.getString("rpId"));
				builder.setChallenge(Base64JsonCodec.decodeBase64(jsonObject.getString("challenge")));
				
				// Without "allowCredentials" no allow list is set on the builder.
				if (jsonObject.has("allowCredentials")) {
					JSONArray array = jsonObject.getJSONArray("allowCredentials");
					ArrayList<PublicKeyCredentialDescriptor> allowList = new ArrayList<>();
					for (int j = 0; j < array.length(); j++) {
						JSONObject obj = array.getJSONObject(j);
						String id = obj.getString("id");
						obj.getString("type");

						// The id goes through jsonToBytes, is re-encoded as URL-safe unpadded
						// Base64, and is decoded again by decodeBase64 for the descriptor. A null
						// from jsonToBytes leaves base64 null, and the entry is dropped below.
						byte[] ids = Base64JsonCodec.jsonToBytes(id);
						String base64 = null;
						if (ids != null) {
							base64 = Base64.encodeToString(ids, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
							Log.i("HuaweiFido2", "get array for convert2json , base64=" + base64);
						}
						ArrayList<AuthenticatorTransport> transports = new ArrayList<>();
						if (obj.has("transports")) {
							JSONArray transportArray = obj.getJSONArray("transports");
							for (int k = 0; k < transportArray.length(); k++) {
								try {
									String transport = transportArray.getString(k);
									
									transports.add(AuthenticatorTransport.fromValue(transport));
								} catch (Exception e) {
									Log.e("HuaweiFido2", e.getMessage(), e);
								}
							}
						}
						if (base64 != null && !base64.isEmpty()) {
							allowList.add(new PublicKeyCredentialDescriptor(PublicKeyCredentialType.PUBLIC_KEY, Base64JsonCodec.decodeBase64(base64), transports));
						}
					}

					builder.setAllowList(allowList);
				}

				try {
					// Here platform extensions are added whenever "extensions" is present,
					// whatever the attachment; without the key, no extensions are set.
					if (jsonObject.has("extensions")) {
						HashMap<String, Object> extensionMap = new HashMap<>();
						JSONObject extensions = jsonObject.getJSONObject("extensions");
				
						Iterator<String> keysIterator = extensions.keys();
						while (keysIterator.hasNext()) {
							String key = keysIterator.next();
							extensionMap.put(key, extensions.get(key));
						}
						addPlatformExtensions(client, extensionMap);
						builder.setExtensions(extensionMap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Same default as in registration: 60*1000 milliseconds, and a given "timeout" is
				// in milliseconds too; setTimeoutSeconds gets either in seconds.
				builder.setTimeoutSeconds((jsonObject.has("timeout") ? jsonObject.getLong("timeout") : 60*1000) / 1000);
				options = builder.build();
			} catch (Exception e) {
				options = null;
				e.printStackTrace();
			}

			if (options == null) {
				Log.i("HuaweiFido2", " something must be wrong. ");
				return false;
			}
			
			Fido2AuthenticationRequest request = new Fido2AuthenticationRequest(options,null);
			client.getAuthenticationIntent(request, NativeFido2AuthenticationOptions.DEFAULT_OPTIONS, new Fido2IntentCallback() {
				@Override
				public void onSuccess(Fido2Intent fido2Intent) {
					// With no activity the intent is not launched and nothing is reported, so the
					// page gets no answer.
					if (activity != null) {
						fido2Intent.launchFido2Activity(activity, 1);
					}
				}
	
				@Override
				public void onFailure(int errorCode, CharSequence errorMsg) {
					Log.e("HuaweiFido2", "errorCode: " + errorCode + ", errorMsg: " + errorMsg);
					if (session != null) {
						String errorMessage = ErrorCodeTable.lookupErrorMessage("huawei-fido2", errorCode);
						session.reportFailure("get", errorMessage, String.valueOf(errorMsg));
					}
				}
			});
			
            return true;
         }
         return false;
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one startRegistration launches its activity with, and 1 the one
        // startAuthentication uses; the three places must stay in step or results reach the wrong
        // branch.
        if (requestCode == 0) {
        	// this.client is used without a null check, so setActivity must have run before any
        	// result arrives.
        	Fido2RegistrationResponse fido2RegistrationResponse = this.client.getFido2RegistrationResponse(data);
        	if(!fido2RegistrationResponse.isSuccess()){
        		// A failed response is mapped to an error message by reportFailure below and
        		// answers the page's "create" request.
        		this.reportFailure("create", fido2RegistrationResponse);
        	}else{
				AuthenticatorAttestationResponse attestationResponse = fido2RegistrationResponse.getAuthenticatorAttestationResponse();
				// A successful response without an attestation response reports neither success
				// nor failure.
				if (attestationResponse != null) {
					String attestationObject = Base64.encodeToString(attestationResponse.getAttestationObject(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
					String clientData = Base64.encodeToString(attestationResponse.getClientDataJson(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
					// id and rawId are the same URL-safe unpadded string; for example, the bytes
					// FB FF encode as "-_8" where standard Base64 gives "+/8=".
					String id = Base64.encodeToString(attestationResponse.getCredentialId(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
					try {
						JSONObject credential = new JSONObject();
						credential.put("id", id);
						credential.put("rawId", id);
						credential.put("type", "public-key");
						JSONObject response = new JSONObject();
						response.put("attestationObject", attestationObject);
						response.put("clientDataJSON", clientData);
						credential.put("response", response);

						// Without a session the credential is built and then dropped.
						if(this.session != null) this.session.register(credential.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
        	}
        } else if (requestCode == 1) {
        	// Other request codes fall through both branches and are ignored.
        	Fido2AuthenticationResponse fido2AuthenticationResponse = this.client.getFido2AuthenticationResponse(data);
        	if(!fido2AuthenticationResponse.isSuccess()){
        		this.reportFailure("get", fido2AuthenticationResponse);
        	}else{
        		// The catch takes any Exception, including one from a null assertion response, so
        		// such a failure is only printed and the page gets no answer.
        		try {
        			JSONObject credential = new JSONObject();
        			AuthenticatorAssertionResponse assertionResponse = fido2AuthenticationResponse.getAuthenticatorAssertionResponse();
        			credential.put("id", Base64.encodeToString(assertionResponse.getCredentialId(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        			credential.put("rawId", Base64.encodeToString(assertionResponse.getCredentialId(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        			credential.put("type", "public-key");
        			JSONObject response = new JSONObject();
        			response.put("authenticatorData", Base64.encodeToString(assertionResponse.getAuthenticatorData(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        			response.put("clientDataJSON", Base64.encodeToString(assertionResponse.getClientDataJson(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        			response.put("signature", Base64.encodeToString(assertionResponse.getSignature(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        			credential.put("response", response);
        			if(this.session != null) this.session.auth(credential.toString());
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
    }

	/**
	 * Reports a failed FIDO2 result to the session. A nonzero FIDO2 status comes first; otherwise
	 * a nonzero CTAP status is looked up under "huawei-ctap". When both are zero, code -1 with an
	 * empty detail is looked up.
	 */
	public void reportFailure(String action, Fido2Response response) {
		// Defaults are used only when both statuses are zero, giving the lookup of "huawei-fido2"
		// with code -1.
		String provider = "huawei-fido2";
		int code = -1;
		String detail = "";
		if (response.getFido2Status() != 0) {
			code = response.getFido2Status();
			detail = response.getFido2StatusMessage();
		} else if (response.getCtapStatus() != 0) {
			provider = "huawei-ctap";
			code = response.getCtapStatus();
			detail = response.getCtapStatusMessage();
		}
		// With no session the failure is dropped without a log line.
		if (this.session != null) {
			String errorMessage = ErrorCodeTable.lookupErrorMessage(provider, code);
			session.reportFailure(action, errorMessage, detail);
		}
	}
}
