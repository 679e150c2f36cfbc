// Stand-in for Google Play services' AccountPicker (Play services and its account chooser can't be had here).
// The returned Intent already carries the chooser's answer: the stand-in account in "authAccount" (and
// "accountType"). Whoever answers startActivityForResult (a test host) hands this Intent back as the result
// data with RESULT_OK, so the caller reads the account as from the real chooser.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

    static final String STANDIN_ACCOUNT = "standin.user@example.com";

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Account account = selectedAccount != null ? selectedAccount : new Account(STANDIN_ACCOUNT, "com.google");
        return new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT")
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
    }
}
