/*
 * Part of the app host (see AppHost): Android lets an app that targets an SDK below 21 start and
 * bind its services with implicit intents, with a warning; Robolectric refuses them whatever the
 * target. Named in src/test/resources/robolectric.properties.
 */
package com.torvotia.icam;

import android.content.Intent;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {
  @Override
  protected void validateServiceIntent(Intent service) {
    if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
      super.validateServiceIntent(service);
    }
  }
}
