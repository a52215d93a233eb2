/*
 * Holds the account name, read from the app's string resource when first used.
 */
package com.jalletec.indoona.core.sync;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;

public interface AccountConstants
{

	static final String accountName = Indoona.getAppContext().getString(
			R.string.app_name_indoona);

}
