/*
 * Adapts WebAuthn-style JSON request strings to the Fido2Sdk and passes its results back as JSON.
 * setActivity starts an asynchronous check for platform passkey support, which later drives
 * isReady, and stores the activity that both start methods hand to the SDK, so it has to run
 * before either of them. startRegistration and startAuthentication parse the request, fill a
 * Fido2Request builder field by field and submit it, returning true once it is submitted. The
 * outcome arrives later through callbacks, which rebuild a credential JSON object for
 * session.register or session.auth, or send an ErrorCodeTable message to session.reportFailure
 * tagged "create" or "get".
 */
package app.authn.plugin;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import app.webauthn.task.AuthnSession;

import com.osec.fido2sdk.Fido2Callback;
import com.osec.fido2sdk.Fido2Request;
import com.osec.fido2sdk.Fido2Response;
import com.osec.fido2sdk.Fido2Sdk;
import com.osec.fido2sdk.parameter.Algorithm;
import com.osec.fido2sdk.parameter.Attachment;
import com.osec.fido2sdk.parameter.AttestationConveyancePreference;
import com.osec.fido2sdk.parameter.AuthenticatorSelection;
import com.osec.fido2sdk.parameter.AuthenticatorTransport;
import com.osec.fido2sdk.parameter.PubKeyCredParams;
import com.osec.fido2sdk.parameter.PublicKeyCredentialDescriptor;
import com.osec.fido2sdk.parameter.PublicKeyCredentialType;
import com.osec.fido2sdk.parameter.ResidentKeyRequirement;
import com.osec.fido2sdk.parameter.Rp;
import com.osec.fido2sdk.parameter.User;
import com.osec.fido2sdk.parameter.UserVerificationRequirement;
import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fido2Bridge extends AuthnPlugin {

    /**
     * Written only from the SDK availability callback, so it stays false until that callback
     * reports true; nothing here sets it back to false afterwards.
     */
    public boolean platformPasskeyAvailable = false;

    @Override
    public void setActivity(AuthnWebViewActivity activity) {
        // The check is asynchronous, so setActivity returns before the answer is known, and a
        // callback reporting false leaves the flag as it was.
        Fido2Sdk.getInstance().isAuthenticatorCapacityAvailable(activity, Fido2Sdk.AuthenticatorCapacity.PLATFORM_PASSKEY, isAvailable -> {
            if(isAvailable) {
                platformPasskeyAvailable = true;
            }
        });
        // Both start methods pass this activity to Fido2Sdk.execute.
        this.activity = activity;
    }

    @Override
    public boolean isReady() {
        // Depends only on the passkey check, so it returns false while that check is still
        // pending.
        return platformPasskeyAvailable;
    }

    /**
     * Does nothing; both flows take their results from the Fido2Callback given to execute.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns false when reqStr is not valid JSON or when an exception escapes the per-field
     * blocks, for example a non-object authenticatorSelection, a non-boolean requireResidentKey or
     * a failing build. Each other field sits in its own try, so a missing or malformed field is
     * logged and left at the builder default while the rest still go in.
     */
    @Override
    public boolean startRegistration(String reqStr) {
        Log.d("OPPOFido2", "executeFido2SdkReg");
        final Fido2Request request;
        try {
            Fido2Request.Registration builder = new Fido2Request.Registration();
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(reqStr);
            }catch (Exception e)
            {
                e.printStackTrace();
                return false;

            }

            // rp and user share one try. A missing rp.id skips the user as well, while a bad user
            // field leaves rp already set.
            try {
                JSONObject rpObject = jsonObject.getJSONObject("rp");
                String rpName = rpObject.getString("name");
                String rpId = rpObject.getString("id");
                builder.setRp(new Rp(rpId, rpName));
                JSONObject userObject=jsonObject.getJSONObject("user");
                String id=userObject.getString("id");
                String name=userObject.getString("name");
                String displayName=userObject.getString("displayName");
                // The user id arrives as base64 text and is passed on as decoded bytes; User takes
                // displayName before name.
                builder.setUser(new User(Base64JsonCodec.decodeBase64(id),displayName,name));
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

            try {
                String challenge=jsonObject.getString("challenge");
                builder.setChallenge(Base64JsonCodec.decodeBase64(challenge));
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

            try {
                JSONArray pubKeyCredParams=jsonObject.getJSONArray("pubKeyCredParams");
                ArrayList<PubKeyCredParams> params = new ArrayList<>();
                // An entry that Algorithm.decode maps to null, or that makes it throw, is dropped.
                // A list made only of such entries is still set, as an empty list.
                for(int i=0;i<pubKeyCredParams.length();i++)
                {
                    JSONObject object=pubKeyCredParams.getJSONObject(i);
                    // A missing or non-integer alg throws past the inner catch to the outer one,
                    // so setPubKeyCredParams is skipped for the whole array, not just for this
                    // entry.
                    int alg=object.getInt("alg");
                    try {
                        Algorithm algorithm = Algorithm.decode(alg);
                        if(algorithm!=null)
                            params.add(new PubKeyCredParams(algorithm, PublicKeyCredentialType.PUBLIC_KEY));
                    }
                    catch (Exception e)
                    {
                        Log.e("OPPOFido2", e.getMessage(), e);
                    }
                }
                builder.setPubKeyCredParams(params);
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

            try {
                JSONArray excludeCredentials=jsonObject.getJSONArray("excludeCredentials");
                ArrayList<PublicKeyCredentialDescriptor> excludeList = new ArrayList<>();
                for(int i=0;i<excludeCredentials.length();i++)
                {
                    JSONObject object=excludeCredentials.getJSONObject(i);
                    ArrayList<AuthenticatorTransport> list = new ArrayList<>();
                    JSONArray transports=null;
                    // transports is optional. Unknown transport strings are logged and left out,
                    // so the descriptor may end up with an empty transport list.
                    if(object.has("transports"))
                        transports=object.getJSONArray("transports");
                    if(transports!=null)
                    {
                        for(int j=0;j<transports.length();j++)
                        {
                            String str = transports.getString(j);
                            try {
                                AuthenticatorTransport at = AuthenticatorTransport.decode(str);
                                list.add(at);
                            }catch (Exception e)
                            {
                                Log.e("OPPOFido2", e.getMessage(), e);
                            }
                        }
                    }
                    try {
                        // A null or empty decoded id skips the entry. A missing id throws a
                        // JSONException that is caught just below, which also skips only this
                        // entry.
                        byte[] id = Base64JsonCodec.decodeBase64(object.getString("id"));
                        if(id==null||id.length==0)
                            continue;
                        // The descriptor type is always PUBLIC_KEY, whatever the request entry
                        // says.
                        excludeList.add(new PublicKeyCredentialDescriptor(id, PublicKeyCredentialType.PUBLIC_KEY,list));
                    }catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                builder.setExcludeList(excludeList);
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

            JSONObject select=null;
            // authenticatorSelection is optional, but a value that is present and not an object
            // throws outside any inner catch, and the method returns false.
            if(jsonObject.has("authenticatorSelection"))
                select=jsonObject.getJSONObject("authenticatorSelection");
            if(select!=null)
            {
                Attachment attachment =null;
                try {
                    // A missing or unrecognised authenticatorAttachment leaves attachment null;
                    // residentKey below behaves the same way.
                    attachment = Attachment.fromString(select.getString("authenticatorAttachment"));
                }catch (Exception e)
                {
                    Log.e("OPPOFido2", e.getMessage(), e);
                }
                ResidentKeyRequirement residentKey = null;
                // Defaults to false and is read only when present.
                Boolean requireResidentKey = false;
                if(select.has("requireResidentKey"))
                    requireResidentKey = select.getBoolean("requireResidentKey");

                try {
                    residentKey = ResidentKeyRequirement.fromString(select.getString("residentKey"));
                }catch (Exception e)
                {
                    Log.e("OPPOFido2", e.getMessage(), e);
                }
                UserVerificationRequirement userVerification = null;
                if(select.has("userVerification"))
                {
                    try {
                        userVerification = UserVerificationRequirement.fromString(select.getString("userVerification"));
                    }catch (Exception e)
                    {
                        Log.e("OPPOFido2", e.getMessage(), e);
                    }
                }
                // Absent or rejected members go in as null, except requireResidentKey, which goes
                // in as false.
                builder.setAuthenticatorSelection(new AuthenticatorSelection(attachment, residentKey, requireResidentKey, userVerification));
            }

            try {
                String attestation=jsonObject.getString("attestation");
                // An empty attestation is skipped. A value that fromString rejects is logged, and
                // the builder keeps its own setting.
                if(!attestation.isEmpty())
                {
                    try {
                        builder.setAttestation(AttestationConveyancePreference.fromString(attestation));
                    }catch (Exception e)
                    {
                        Log.e("OPPOFido2", e.getMessage(), e);
                    }
                }
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

            try{
                // Values are copied as org.json objects without conversion. A missing extensions
                // key throws before setExtensions, so no extensions are set.
                HashMap<String,Object> extensionMap = new HashMap<>();
                JSONObject extensionsObject=jsonObject.getJSONObject("extensions");
                Iterator<String> iter = extensionsObject.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    Object value = extensionsObject.get(key);
                    extensionMap.put(key, value);
                }
                builder.setExtensions(extensionMap);
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
            try {
                // If the request has no timeout, 60000.0 is used. Either value is in milliseconds,
                // as WebAuthn gives it, and goes to setTimeoutSeconds in seconds.
                Double timeout=60000.0;
                if(jsonObject.has("timeout"))
                    timeout=jsonObject.getDouble("timeout");
                // For example, a timeout of 30000 gives 30.0. A timeout that is not numeric is
                // logged, and the builder keeps its default.
                builder.setTimeoutSeconds(timeout / 1000);
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
            request = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // request is final and is assigned only inside the try, so execution reaches this point
        // only with a built request.
        Fido2Sdk.getInstance().execute(activity, request, new Fido2Callback<Fido2Response>() {

            @Override
            public void onFidoSuccess(Fido2Response fido2Response) {
                Log.d("OPPOFido2","onFidoSuccess");
                try {
                    JSONObject jsonObject=new JSONObject();
                    // id and rawId both get the same getId() value. The response string has to be
                    // JSON object text, or the catch below reports a failure.
                    jsonObject.put("id", fido2Response.getCredentials().getId());
                    jsonObject.put("rawId", fido2Response.getCredentials().getId());
                    jsonObject.put("type",fido2Response.getCredentials().getType());
                    JSONObject responseObject=new JSONObject(fido2Response.getCredentials().getResponse());
                    jsonObject.put("response",responseObject);

                    String jsonStr= jsonObject.toString();
                    // With no session the result is dropped without any report.
                    if(session != null){
                        session.register(jsonStr);
                    }
                } catch (JSONException e) {
                    Log.e("OPPOFido2","JSONException");
                    if(session != null){
                        // A local JSON failure is reported through the common-fido2 table with
                        // code -1 and the literal detail "JSONException".
                        String msg = ErrorCodeTable.lookupErrorMessage("common-fido2", -1);
                        session.reportFailure("create",msg,"JSONException");
                    }
                }
            }

            @Override
            public void onFidoFailed(int errorCode, String message) {
                Log.e("OPPOFido2","onFidoFailed errorCode="+errorCode+",message="+message);
                if(session != null){
                    // SDK error codes are looked up in a separate table keyed for this SDK, and
                    // the SDK's own message goes along as the detail.
                    String msg = ErrorCodeTable.lookupErrorMessage("oppo",errorCode);
                    session.reportFailure("create",msg,message);
                }
            }
        });

        // true means only that the request was handed to the SDK; success or failure is reported
        // later through session.
        return true;
    }

    /**
     * Unlike registration, most of the parsing shares one try. A missing rpId or challenge, a
     * non-array allowCredentials, an entry without id or type, or a non-numeric timeout makes the
     * method return false. Only extensions and single transports have catches of their own.
     */
    @Override
    public boolean startAuthentication(String reqStr) {
        Log.d("OPPOFido2","executeFido2SdkAuth");
        Fido2Request.Authentication builder=new Fido2Request.Authentication();
        try {
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(reqStr);
            }catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }

            String rpId = jsonObject.getString("rpId");
            String challenge = jsonObject.getString("challenge");
            builder.setRpId(rpId);
            // The challenge goes to the SDK as decoded bytes.
            byte[] decodeChallenge = Base64JsonCodec.decodeBase64(challenge);
            builder.setChallenge(decodeChallenge);

            if(jsonObject.has("allowCredentials"))
            {
                JSONArray allowCredentials=jsonObject.getJSONArray("allowCredentials");
                ArrayList<PublicKeyCredentialDescriptor> list = new ArrayList<>();
                for(int i=0;i<allowCredentials.length();i++)
                {
                    JSONObject object=allowCredentials.getJSONObject(i);
                    String id=object.getString("id");
                    // type has to be present as a string, or the whole request fails, yet every
                    // descriptor is still built as PUBLIC_KEY.
                    String type=object.getString("type");
                    // The id is decoded with jsonToBytes and then re-encoded as URL-safe
                    // base64 without padding or wrapping. decodeBase64 below turns it back into
                    // bytes.
                    byte[] credentialIdData = Base64JsonCodec.jsonToBytes(id);
                    String base64String = null;
                    // When jsonToBytes gives null, base64String stays null and the entry is
                    // dropped below.
                    if(credentialIdData!=null)
                    {
                        base64String = Base64.encodeToString(credentialIdData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                        Log.i("OPPOFido2", "get array for convert2json , base64=" + base64String);
                    }
                    ArrayList<AuthenticatorTransport> transportsList = new ArrayList<>();
                    JSONArray transports=null;
                    if(object.has("transports"))
                        transports=object.getJSONArray("transports");
                    if(transports!=null)
                    {
                        // Each transport has its own try, so a bad value loses only that
                        // transport.
                        for(int j=0;j<transports.length();j++)
                        {
                            try {
                                String str = transports.getString(j);
                                AuthenticatorTransport at = AuthenticatorTransport.decode(str);
                                transportsList.add(at);
                            }catch (Exception e)
                            {
                                Log.e("OPPOFido2", e.getMessage(), e);
                            }
                        }
                    }
                    // Entries without usable id bytes are dropped. If every entry is dropped, an
                    // empty list is still set.
                    if(base64String!=null&&!base64String.isEmpty())
                        list.add(new PublicKeyCredentialDescriptor(Base64JsonCodec.decodeBase64(base64String),PublicKeyCredentialType.PUBLIC_KEY,transportsList));
                }
                builder.setAllowCredentials(list);
            }
            try{
                // extensions is checked before it is read here, so its absence needs no exception.
                // A malformed value is still logged, and no extensions are set.
                if(jsonObject.has("extensions"))
                {
                    HashMap<String,Object> extensionMap = new HashMap<>();
                    JSONObject extensionsObject=jsonObject.getJSONObject("extensions");
                    Iterator<String> iter = extensionsObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = extensionsObject.get(key);
                        extensionMap.put(key, value);
                    }
                    builder.setExtensions(extensionMap);
                }
            }catch (JSONException e)
            {
                e.printStackTrace();
            }

            // Unlike registration, a timeout that is present but not numeric aborts the request
            // with false. The milliseconds go to setTimeoutSeconds in seconds.
            Double timeout=60000.0;
            if(jsonObject.has("timeout"))
                timeout=jsonObject.getDouble("timeout");
            // For example, a timeout of 120000 gives 120.0 seconds.
            builder.setTimeoutSeconds(timeout / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // build runs outside the try, so anything it throws reaches the caller instead of becoming
        // false.
        final Fido2Request request = builder.build();
        Fido2Sdk.getInstance().execute(activity, request, new Fido2Callback<Fido2Response>() {

            @Override
            public void onFidoSuccess(Fido2Response fido2Response) {
                Log.d("OPPOFido2","onFidoSuccess");
                try {
                    JSONObject jsonObject=new JSONObject();
                    // Built the same way as in registration: id and rawId share one value, and the
                    // response text is parsed as a JSON object.
                    jsonObject.put("id", fido2Response.getCredentials().getId());
                    jsonObject.put("rawId", fido2Response.getCredentials().getId());
                    jsonObject.put("type",fido2Response.getCredentials().getType());
                    JSONObject responseObject=new JSONObject(fido2Response.getCredentials().getResponse());
                    jsonObject.put("response",responseObject);

                    String jsonStr= jsonObject.toString();
                    if(session != null){
                        // Only an existing session receives the assertion; otherwise it is
                        // discarded.
                        session.auth(jsonStr);
                    }
                } catch (JSONException e) {
                    Log.e("OPPOFido2","JSONException");
                    if(session != null){
                        String msg = ErrorCodeTable.lookupErrorMessage("common-fido2", -1);
                        // Failures are tagged "get" here, where registration uses "create".
                        session.reportFailure("get",msg,"JSONException");
                    }
                }

            }

            @Override
            public void onFidoFailed(int errorCode, String message) {
                Log.e("OPPOFido2","onFidoFailed errorCode="+errorCode+",message="+message);
                if(session != null){
                    // As in registration, the SDK code picks the message and the SDK text goes
                    // along as the detail.
                    String msg = ErrorCodeTable.lookupErrorMessage("oppo",errorCode);
                    session.reportFailure("get",msg,message);
                }
            }
        });

        // As with registration, true means only that the request was submitted.
        return true;
    }

}
