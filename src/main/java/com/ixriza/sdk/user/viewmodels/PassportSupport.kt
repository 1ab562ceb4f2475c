/*
 * Shared pieces of the passport view models: input checks and adapters that turn user-centre
 * callbacks into LiveData values. PassportRules validates text before a request is sent.
 * ResultCodeCallback and LoginCallback write the codes 1 to 4 into one MutableLiveData, and
 * progress hands each step to a lambda as three flags. The two check callbacks keep progress codes
 * apart from the returned answer. All adapters assign with value =, which LiveData accepts only on
 * the main thread, so the managers holding them must call back there.
 */
package com.ixriza.sdk.user.viewmodels

import android.util.Patterns
import androidx.lifecycle.MutableLiveData
import com.ixriza.sdk.user.base.CheckIdentifyIdCallback
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.PassportAccountCheckCallback
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle

/** Result codes the pages read from the operation, login and verification-code LiveData. */
internal const val STARTED = 1
internal const val SUCCEEDED = 2
internal const val COMPLETED = 3
internal const val FAILED = 4

/**
 * The input rules of the passport pages.
 */
internal object PassportRules {
    /**
     * Used for login and current passwords: 6 to 20 characters with no whitespace, so "abc123"
     * passes and "abc 123" fails.
     */
    private val oldPassword = Regex("\\S{6,20}")
    /**
     * New passwords need 8 to 20 printable ASCII characters without spaces, with at least one
     * letter and one digit: "abc12345" passes, and "abcdefgh" fails for lack of a digit.
     */
    private val newPassword = Regex("(?=.*[A-Za-z])(?=.*\\d)[\\x21-\\x7E]{8,20}")
    private val verifyCode = Regex("\\d{4,8}")

    fun email(email: String?) = !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
    /**
     * A null input becomes empty, which no rule here matches, so every check is false for null.
     */
    fun loginPassword(pwd: String?) = oldPassword.matches(pwd.orEmpty())
    fun oldPassword(pwd: String?) = oldPassword.matches(pwd.orEmpty())
    fun newPassword(pwd: String?) = newPassword.matches(pwd.orEmpty())
    fun verifyCode(code: String?) = verifyCode.matches(code.orEmpty())
    /**
     * Two nulls are equal in Kotlin, so it is the empty check that rejects them.
     */
    fun equal(pwd: String?, again: String?) = !pwd.isNullOrEmpty() && pwd == again
}

/**
 * A passport request's progress as result codes: STARTED, then SUCCEEDED or FAILED, then COMPLETED.
 */
internal open class ResultCodeCallback(private val result: MutableLiveData<Int>) : UserApiActionCallback {
    override fun onStart() {
        result.value = STARTED
    }

    override fun onSuccess() {
        result.value = SUCCEEDED
    }

    override fun onFailed() {
        result.value = FAILED
    }

    override fun onComplete() {
        result.value = COMPLETED
    }

    override fun onServerError(rtnCode: String?, rtnMessage: String?) = false
}

/**
 * A login or register: besides the result codes, the login type is remembered for the next launch login, and the
 * save-password prompt is confirmed on success or dropped on failure.
 */
internal class LoginCallback(
    result: MutableLiveData<Int>,
    private val autofill: MutableLiveData<SaveAutofillDialogToggle>,
    private val loginType: String
) : ResultCodeCallback(result) {
    /**
     * The login type is saved before SUCCEEDED is set, so observers that react to the code
     * synchronously already find it stored.
     */
    override fun onSuccess() {
        LoginManager.getInstance().saveLastLoginType(loginType)
        super.onSuccess()
        autofill.value = SaveAutofillDialogToggle(true)
    }

    override fun onFailed() {
        super.onFailed()
        autofill.value = SaveAutofillDialogToggle(false)
    }
}

/**
 * A request's progress as (started, completed, succeeded), one post at a time; a failure posts nothing.
 */
internal fun progress(post: (Boolean, Boolean, Boolean) -> Unit) = object : UserApiActionCallback {
    override fun onStart() = post(true, false, false)
    override fun onSuccess() = post(false, false, true)
    override fun onFailed() {}
    override fun onComplete() = post(false, true, false)
    override fun onServerError(rtnCode: String?, rtnMessage: String?) = false
}

/**
 * Whether an email or number has a passport: the progress as result codes, the answer in its own LiveData.
 */
internal fun accountCheckCallback(operation: MutableLiveData<Int>, answer: MutableLiveData<PassportAccountCheckResult>) =
    object : PassportAccountCheckCallback {
        override fun onStart() {
            operation.value = STARTED
        }

        override fun onComplete() {
            operation.value = COMPLETED
        }

        // A successful check writes only the answer and never SUCCEEDED, so pages see STARTED,
        // then the answer, then COMPLETED; FAILED marks a failure.
        override fun onSuccess(result: PassportAccountCheckResult) {
            answer.value = result
        }

        override fun onFailed(throwable: Throwable?) {
            operation.value = FAILED
        }
    }

/**
 * Whether an email or number can be bound to the current account: the progress as result codes, the answer in its own LiveData.
 */
internal fun bindCheckCallback(operation: MutableLiveData<Int>, answer: MutableLiveData<IdentifyIdBindCheckResult>) =
    object : CheckIdentifyIdCallback {
        override fun onStart() {
            operation.value = STARTED
        }

        override fun onComplete() {
            operation.value = COMPLETED
        }

        override fun onSuccess(passportCreated: Boolean, projectExisted: Boolean, validflag: Boolean, bindflag: Boolean) {
            answer.value = IdentifyIdBindCheckResult(passportCreated, projectExisted, validflag, bindflag)
        }

        override fun onFailed(throwable: Throwable?) {
            operation.value = FAILED
        }
    }
