/*
 * Base activity for screens launched by the system account manager. onCreate picks up the
 * AccountAuthenticatorResponse from the "accountAuthenticatorResponse" extra and tells it the
 * request is continuing. A subclass calls setAccountAuthenticatorResult before finishing. finish
 * then reports that bundle or, if none was set, a cancellation.
 */
package com.torlario.apps.android.torlario.authenticator;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.torlario.apps.android.torlario.ui.core.CoreActivity;

public class AccountAuthenticatorFragmentActivity extends CoreActivity {

  private AccountAuthenticatorResponse responseAccountAuthenticator_ = null;
  private Bundle result_ = null;

  public final void setAccountAuthenticatorResult(Bundle result) {
    result_ = result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    responseAccountAuthenticator_ = getIntent().getParcelableExtra("accountAuthenticatorResponse");
    if (responseAccountAuthenticator_ != null)
      responseAccountAuthenticator_.onRequestContinued();
  }

  @Override
  public void finish() {
    if (responseAccountAuthenticator_ != null) {
      if (result_ == null)
        responseAccountAuthenticator_.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
      else
        responseAccountAuthenticator_.onResult(result_);
      // Clearing the reference means a later finish call does not answer the same response again.
      responseAccountAuthenticator_ = null;
    }
    super.finish();
  }
}
