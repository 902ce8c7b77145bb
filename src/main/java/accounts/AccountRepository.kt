package accounts

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context

/**
 * The signed-in user: the first Android account of the app's own type.
 */
class AccountRepository(private val context: Context) {
    class User(val account: Account, val accountManager: AccountManager)

    fun currentUser(): User? {
        val accountManager = AccountManager.get(this.context)
        /**
         * Accounts are looked up with the package name as the account type. The first one found is
         * the user, and with none there is no user.
         */
        val account = accountManager.getAccountsByType(this.context.packageName).firstOrNull() ?: return null
        return User(account, accountManager)
    }
}
