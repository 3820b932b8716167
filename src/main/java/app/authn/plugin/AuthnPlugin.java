/*
 * Abstract contract for an authentication back end: subclasses start authentication or
 * registration from an options string, report readiness, take the hosting activity and receive its
 * activity results.
 */
package app.authn.plugin;

import android.content.Intent;

import com.prirarix.authncenter.AuthnUI.AuthnWebViewActivity;

import app.webauthn.task.AuthnSession;

public abstract class AuthnPlugin {

	abstract public boolean startAuthentication(String options);

	abstract public boolean startRegistration(String options);

	abstract public boolean isReady();

	public AuthnSession session = null;

	public AuthnWebViewActivity activity = null;

	abstract public void setActivity(AuthnWebViewActivity activity);

	abstract public void onActivityResult(int requestCode, int resultCode, Intent data);
}
