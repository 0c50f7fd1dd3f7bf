/*
 * Bundles several unrelated roles into one class, where the integer kind set by the constructor
 * decides what the untyped slots owner and state hold and which methods may be called. One role
 * talks JSON over HTTP. In that role, request sends one call and turns the reply into a JSONObject
 * or a CodedException, and getConfig fetches and caches remote settings in state. The sign-in,
 * sign-up and refresh calls take the auth base address and key from that config, then pass the
 * reply to parseSession. Other roles track pending results in weak maps, collect name=value pairs
 * for toString, forward fragment lifecycle events to a parent manager, dump loader state, style an
 * ImageView and react to sign-in results on a form. Calling a method on an instance of another
 * kind fails with a ClassCastException at its first cast.
 */
package app.net

import android.content.res.TypedArray
import android.net.Uri
import android.util.SparseIntArray
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.FailureRunnable
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelStore
import app.battle.data.CodedException
import app.battle.data.CompatHolder
import app.battle.data.PreviewOrSaveTask
import app.battle.data.RunSession
import app.battle.data.Session
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import compat.ViewCompat
import content.ResourceLoader
import credentials.CredentialCallback
import credentials.CredentialManager
import credentials.CustomCredential
import credentials.GetCredentialCancellationException
import credentials.GetCredentialException
import credentials.GetCredentialResponse
import credentials.GoogleIdTokenCredential
import drawables.DrawableUtils
import drawables.TintHelper
import drawables.TintInfo
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Matcher
import loader.LoaderInfo
import loader.LoaderViewModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import regex.MatchGroupCollection
import se.lorrara.thebattle.MainActivity
import services.ApiException
import services.ResultCallback
import services.ServiceResult
import services.ServicesAvailability
import styleable.ImageViewStyleable
import tasks.CallbackRunnable
import tasks.MainThreadExecutor
import tasks.OnCompleteListener
import tasks.Task
import tasks.TaskCompletionSource

class BattleApiClient : CredentialCallback, OnCompleteListener {

    // Selects which role this instance plays; set by the constructors.
    @JvmField
    val kind: Int

    /**
     * Primary slot whose type depends on kind. Examples: the base address String for the default
     * kind, a weak map for kind 11, a name=value list for kind 15, an ImageView for kind 13, or a
     * listener list for kind 8.
     */
    @JvmField
    var owner: Any? = null

    /**
     * Secondary slot paired with owner. For the network role it caches the config JSON and stays
     * null until getConfig first succeeds; for kind 11 it holds the second weak map, and for kind
     * 15 the object whose class name toString prints.
     */
    @JvmField
    var state: Any? = null

    /**
     * Sets only kind, so owner and state stay null; marker has no effect on the result.
     */
    constructor(kind: Int, marker: Boolean) {
        this.kind = kind
    }

    constructor(owner: Any?, state: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.state = state
    }

    /**
     * Same effect as the owner/state constructor; the argument order and the extra marker or
     * ignored parameter only give each overload a distinct signature.
     */
    constructor(state: Any?, owner: Any?, kind: Int, marker: Boolean) {
        this.kind = kind
        this.state = state
        this.owner = owner
    }

    constructor(state: Any?, owner: Any?, ignored: Any?, kind: Int) {
        this.kind = kind
        this.state = state
        this.owner = owner
    }

    /**
     * Builds a kind 15 instance: add collects name=value strings in owner, and toString prints
     * them inside the simple class name of target.
     */
    constructor(target: Any?) {
        kind = 15
        state = target
        owner = ArrayList<String>()
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 11 gets two synchronized weak-keyed maps used by failPending, so entries vanish
        // once their keys are collected, and kind 16 gets an empty SparseIntArray. Every other
        // kind gets the base address with one trailing slash removed, so appending paths such as
        // /api/config never yields a double slash.
        when (kind) {
            11 -> {
                owner = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
                state = Collections.synchronizedMap(WeakHashMap<Any?, Any?>())
            }
            16 -> {
                owner = SparseIntArray()
                state = ServicesAvailability.INSTANCE
            }
            else -> owner = System.getProperty("thebattle.baseUrl", "https://app.example")!!.replace(Regex("/\$"), "")
        }
    }

    constructor(activity: MainActivity) {
        kind = 4
        owner = activity
        state = CredentialManager(0)
    }

    /**
     * Kind 5 reuses or creates the LoaderViewModel kept in the store's map under a default key
     * built from its canonical name, then keeps it in state for dump.
     */
    constructor(lifecycleOwner: androidx.lifecycle.LifecycleOwner, store: ViewModelStore) {
        kind = 5
        owner = lifecycleOwner
        val defaultExtras = androidx.lifecycle.CreationExtras.EMPTY
        val canonicalName = LoaderViewModel::class.java.canonicalName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        val key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName
        val viewModelClass = LoaderViewModel::class.java
        val viewModels = store.map
        var viewModel = viewModels.get(key) as androidx.lifecycle.ViewModel?
        if (!viewModelClass.isInstance(viewModel)) {
            val extras = LinkedHashMap<Any?, Any?>()
            extras.putAll(defaultExtras.map)
            extras.put(androidx.lifecycle.ViewModelKeys.VIEW_MODEL_KEY, key)
            viewModel = try {
                LoaderViewModel()
            } catch (e: AbstractMethodError) {
                LoaderViewModel()
            }
            val previous = viewModels.put(key, viewModel) as androidx.lifecycle.ViewModel?
            previous?.clear()
        }
        state = viewModel as LoaderViewModel
    }

    constructor(imageView: ImageView) {
        kind = 13
        owner = imageView
    }

    /**
     * Kind 8 starts owner as an empty thread-safe list; state holds the manager whose parent the
     * dispatch methods use.
     */
    constructor(fragmentManager: androidx.fragment.app.FragmentManager) {
        kind = 8
        owner = CopyOnWriteArrayList<Any?>()
        state = fragmentManager
    }

    constructor(matcher: Matcher, input: String) {
        kind = 1
        owner = matcher
        state = MatchGroupCollection(0, this)
    }

    /**
     * Exchanges the stored refresh token for a new session at the token endpoint, sending only the
     * config's anon key since no access token is passed.
     */
    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun refreshSession(current: Session): Session {
        val config = getConfig()
        val refreshed = parseSession(
            request(
                "POST",
                config.getString("supabaseUrl") + "/auth/v1/token?grant_type=refresh_token",
                JSONObject().put("refresh_token", current.refreshToken),
                config.getString("supabaseAnonKey"),
                null
            )
        )
        // When the reply has no user object, parseSession leaves userId and email empty, so the
        // new tokens are joined with the userId and email of current. Otherwise the reply's own
        // user fields are returned as they are.
        if (refreshed.userId.isEmpty()) {
            return Session(refreshed.accessToken, refreshed.refreshToken, refreshed.expiresAtMs, current.userId, current.email)
        }
        return refreshed
    }

    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun signInWithPassword(email: String?, password: String?): Session {
        val config = getConfig()
        return parseSession(
            request(
                "POST",
                config.getString("supabaseUrl") + "/auth/v1/token?grant_type=password",
                JSONObject().put("email", email).put("password", password),
                config.getString("supabaseAnonKey"),
                null
            )
        )
    }

    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun signInWithGoogle(idToken: String?, nonce: String?): Session {
        val config = getConfig()
        return parseSession(
            request(
                "POST",
                config.getString("supabaseUrl") + "/auth/v1/token?grant_type=id_token",
                JSONObject().put("provider", "google").put("id_token", idToken).put("nonce", nonce),
                config.getString("supabaseAnonKey"),
                null
            )
        )
    }

    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun signUp(email: String?, password: String?, name: String?): Session? {
        val config = getConfig()
        val response = request(
            "POST",
            config.getString("supabaseUrl") + "/auth/v1/signup?redirect_to=" +
                Uri.encode("thebattle://auth/callback"),
            JSONObject().put("email", email).put("password", password)
                .put("data", JSONObject().put("name", name)),
            config.getString("supabaseAnonKey"),
            null
        )
        return if (!response.optString("access_token").isEmpty()) parseSession(response) else null
    }

    /**
     * Fails pending results and completions with status. Keys are taken from the two weak maps
     * that a kind 11 instance holds in owner and state.
     */
    fun failPending(all: Boolean, status: Status) {
        val pendingResults = owner as Map<*, *>
        // Works on snapshots taken under each map's own lock, because completing an entry can run
        // code such as onComplete() that removes entries from these maps while they are being
        // walked.
        val resultsCopy = synchronized(pendingResults) { HashMap(pendingResults) }
        val completions = state as Map<*, *>
        val completionsCopy = synchronized(completions) { HashMap(completions) }
        for ((key, value) in resultsCopy) {
            // With all false, only entries whose value is true are failed; for example, {r1=true,
            // r2=false} fails r1 alone, while all true fails both.
            if (!all && !(value as Boolean)) {
                continue
            }
            (key as BasePendingResult<*>).forceFailureUnlessReady(status)
        }
        for ((key, value) in completionsCopy) {
            if (!all && !(value as Boolean)) {
                continue
            }
            (key as TaskCompletionSource).trySetException(ApiException(status))
        }
    }

    /**
     * Removes owner from the completion map of the kind 11 instance kept in this instance's state;
     * task is not read.
     */
    override fun onComplete(task: Task?) {
        @Suppress("UNCHECKED_CAST")
        ((state as BattleApiClient).state as MutableMap<Any?, Any?>).remove(owner as TaskCompletionSource?)
    }

    /**
     * Appends name=value to the list in owner; for example, add(3, "count") stores count=3, and a
     * null name or value appears as the text null.
     */
    fun add(value: Any?, name: String?) {
        val entry = name + "=" + value
        @Suppress("UNCHECKED_CAST")
        (owner as ArrayList<Any?>).add(entry)
    }

    /**
     * Applies the tint object held in state to the current drawable, using the view's drawable
     * state. Nothing changes when either the drawable or the tint is missing.
     */
    fun applyImageTint() {
        val imageView = owner as ImageView
        val drawable = imageView.drawable
        if (drawable != null) {
            val tint = state as TintInfo?
            if (tint != null) {
                TintHelper.tintDrawable(drawable, tint, imageView.drawableState)
            }
        }
    }

    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun approveFairPlayReview(battleRunId: String?, note: String?, accessToken: String?): JSONArray {
        val reviews = postPlanAction(
            JSONObject().put("action", "battle_admin_fair_play_review").put("battleRunId", battleRunId)
                .put("decision", "approve").put("note", note),
            accessToken
        ).optJSONArray("fairPlayReviews")
        return reviews ?: JSONArray()
    }

    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun claimRun(
        run: RunSession,
        sessionId: String?,
        title: String?,
        shoeId: String?,
        accessToken: String?
    ): JSONObject {
        val body = JSONObject().put("action", "battle_claim_run").put("sessionId", sessionId).put("title", title)
            .put("runSession", run.toJson())
        // A null or empty shoe id is left out of the body entirely rather than sent as an empty
        // value.
        if (shoeId != null && !shoeId.isEmpty()) {
            body.put("runningShoeId", shoeId)
        }
        return postPlanAction(body, accessToken)
    }

    // Loads the remote configuration once and caches it.
    @Synchronized
    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun getConfig(): JSONObject {
        // Only valid on a network-role instance, since owner must be the base address String.
        // Being synchronized, concurrent first calls fetch once, and a failed fetch leaves state
        // null so the next call retries.
        if (state == null) {
            state = request("GET", (owner as String) + "/api/config", null, null, null)
        }
        return state as JSONObject
    }

    @Throws(Exception::class)
    fun createPrivateSession(run: RunSession, userId: String, title: String?, accessToken: String?): String {
        val config = getConfig()
        // The description uses the distance truncated to whole meters; for example, 5234.9 becomes
        // 5234.
        val body = JSONObject().put("title_input", title)
            .put(
                "description_input",
                "Skapat fr\u00e5n The Battle Android-app. " + run.distanceMeters.toInt() + " m p\u00e5 " +
                    run.durationSeconds / 60 + " min."
            )
            .put("location_input", "Battle-runda").put("starts_at_input", run.startedAt).put("capacity_input", 1)
            .put("session_type_input", "Hyrox").put("audience_mode_input", "specific")
            .put("allowed_user_ids_input", JSONArray().put(userId.lowercase(Locale.ROOT)))
        // JSONObject.NULL keeps these keys in the payload with a JSON null, whereas putting a
        // Kotlin null would remove the key from the object.
        val nullValue = JSONObject.NULL
        val payload = body.put("legacy_id_input", nullValue).put("series_id_input", nullValue)
            .put("series_index_input", nullValue).put("series_total_input", nullValue)
        val sessionId = request(
            "POST",
            config.getString("supabaseUrl") + "/rest/v1/rpc/create_private_session_for_self",
            payload,
            config.getString("supabaseAnonKey"),
            accessToken
        ).optString("id")
        // request maps an empty reply or empty array to an empty object, so a blank id means no
        // row came back, and this is raised as an exception.
        if (sessionId.isEmpty()) {
            throw Exception("Exempeltj\u00e4nsten skapade passet men returnerade inget session-id.")
        }
        return sessionId
    }

    /**
     * Forwards the event to the parent manager first, passing true, before the local listener list
     * is examined.
     */
    fun dispatchOnFragmentPreCreated(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentPreCreated(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Follows the same parent-first order as the other dispatch methods, forwarding the pre-attach
     * event up with true.
     */
    fun dispatchOnFragmentPreAttached(onlyRecursive: Boolean) {
        val manager = state as androidx.fragment.app.FragmentManager
        val hostContext = manager.host.context
        val parent = manager.parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentPreAttached(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentCreated(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentCreated(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentActivityCreated(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentActivityCreated(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentViewCreated(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentViewCreated(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentStarted(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentStarted(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentAttached(onlyRecursive: Boolean) {
        val manager = state as androidx.fragment.app.FragmentManager
        val hostContext = manager.host.context
        val parent = manager.parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentAttached(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentResumed(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentResumed(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentPaused(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentPaused(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentStopped(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentStopped(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentSaveInstanceState(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentSaveInstanceState(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    fun dispatchOnFragmentViewDestroyed(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentViewDestroyed(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Last event in the fragment lifecycle; it follows the same parent-first order as the earlier
     * dispatch methods.
     */
    fun dispatchOnFragmentDestroyed(onlyRecursive: Boolean) {
        val parent = (state as androidx.fragment.app.FragmentManager).parent
        if (parent != null) {
            parent.getParentFragmentManager().lifecycleCallbacksDispatcher.dispatchOnFragmentDestroyed(true)
        }
        val iterator = (owner as CopyOnWriteArrayList<*>).iterator()
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw ClassCastException()
            }
            if (onlyRecursive) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
    }

    /**
     * Kind 5 prints a LoaderManager label with the identity hash of this instance and of the
     * owner's class. Kind 15 joins the collected entries with a comma and space; for example, a
     * Foo target with entries a=1 and b=2 prints Foo{a=1, b=2}, and state must be non-null.
     */
    override fun toString(): String {
        return when (kind) {
            5 -> {
                val builder = StringBuilder(128).append("LoaderManager{")
                    .append(Integer.toHexString(System.identityHashCode(this))).append(" in ")
                val ownerClass = (owner as androidx.lifecycle.LifecycleOwner).javaClass
                builder.append(ownerClass.simpleName).append("{")
                    .append(Integer.toHexString(System.identityHashCode(ownerClass))).append("}}").toString()
            }
            15 -> {
                val builder = StringBuilder(100)
                builder.append(state!!.javaClass.simpleName)
                builder.append('{')
                val fields = owner as ArrayList<*>
                val size = fields.size
                for (i in 0 until size) {
                    builder.append(fields[i] as String)
                    if (i < size - 1) {
                        builder.append(", ")
                    }
                }
                builder.append('}').toString()
            }
            else -> super.toString()
        }
    }

    /**
     * Prints each loader of the LoaderViewModel in state with nested indentation: prefix for the
     * entry line, prefix plus four spaces for its fields, and two more spaces for loader and
     * callback details. Nothing is printed when viewModel.loaders.size is 0.
     */
    fun dump(prefix: String, writer: PrintWriter) {
        val viewModel = state as LoaderViewModel
        if (viewModel.loaders.size > 0) {
            writer.print(prefix)
            writer.println("Loaders:")
            val innerPrefix = "$prefix    "
            var i = 0
            // Re-reads viewModel.loaders on every pass and returns once i reaches its size.
            while (true) {
                val loaders = viewModel.loaders
                if (i >= loaders.size) {
                    return
                }
                val info = loaders.values[i] as LoaderInfo
                writer.print(prefix)
                writer.print("  #")
                writer.print(viewModel.loaders.keys[i])
                writer.print(": ")
                writer.println(info.toString())
                writer.print(innerPrefix)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mArgs=")
                var data: Any? = null
                writer.println(null as Any?)
                writer.print(innerPrefix)
                writer.print("mLoader=")
                writer.println(info.loader)
                val loader = info.loader
                val loaderPrefix = "$innerPrefix  "
                writer.print(loaderPrefix)
                writer.print("mId=")
                writer.print(0)
                writer.print(" mListener=")
                writer.println(loader.listener)
                // Optional lines are printed only when one of their flags is set or the object
                // exists, keeping output short for idle loaders.
                if (loader.started || loader.contentChanged) {
                    writer.print(loaderPrefix)
                    writer.print("mStarted=")
                    writer.print(loader.started)
                    writer.print(" mContentChanged=")
                    writer.print(loader.contentChanged)
                    writer.print(" mProcessingChange=")
                    writer.println(false)
                }
                if (loader.abandoned || loader.reset) {
                    writer.print(loaderPrefix)
                    writer.print("mAbandoned=")
                    writer.print(loader.abandoned)
                    writer.print(" mReset=")
                    writer.println(loader.reset)
                }
                if (loader.task != null) {
                    writer.print(loaderPrefix)
                    writer.print("mTask=")
                    writer.print(loader.task)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (loader.cancellingTask != null) {
                    writer.print(loaderPrefix)
                    writer.print("mCancellingTask=")
                    writer.print(loader.cancellingTask)
                    writer.print(" waiting=")
                    writer.println(false)
                }
                if (info.observer != null) {
                    writer.print(innerPrefix)
                    writer.print("mCallbacks=")
                    writer.println(info.observer)
                    val callbacks = info.observer
                    val callbacksPrefix = "$innerPrefix  "
                    writer.print(callbacksPrefix)
                    writer.print("mDeliveredData=")
                    writer.println(callbacks.deliveredData)
                }
                writer.print(innerPrefix)
                writer.print("mData=")
                val value = info.data
                // A LiveData.NOT_SET value shows as null. Any other value is shown as its
                // class's simple name plus a hex identity hash of that class, not of the value
                // itself.
                if (value !== LiveData.NOT_SET) {
                    data = value
                }
                val dataText = StringBuilder(64)
                if (data == null) {
                    dataText.append("null")
                } else {
                    val dataClass = data.javaClass
                    dataText.append(dataClass.simpleName)
                    dataText.append("{")
                    dataText.append(Integer.toHexString(System.identityHashCode(dataClass)))
                    dataText.append("}")
                }
                writer.println(dataText.toString())
                writer.print(innerPrefix)
                writer.print("mStarted=")
                // mStarted is reported true exactly when info.activeCount is positive.
                writer.println(info.activeCount > 0)
                i++
            }
        }
    }

    /**
     * Reads the ImageView's styled attributes for defStyleAttr and applies them; the styled holder
     * is recycled in finally even when a lookup throws.
     */
    fun loadFromAttributes(defStyleAttr: Int) {
        val imageView = owner as ImageView
        val context = imageView.context
        val attrs = ImageViewStyleable.ATTRS
        val styled = CompatHolder.obtain(context, null, attrs, defStyleAttr)
        ViewCompat.saveAttributeDataForStyleable(imageView, imageView.context, attrs, null, styled.head as TypedArray, defStyleAttr)
        try {
            var drawable = imageView.drawable
            val typedArray = styled.head as TypedArray
            // Index 1 is consulted only when the view has no drawable yet. -1 is the not-set
            // sentinel, so no resource is loaded in that case.
            if (drawable == null) {
                val resourceId = typedArray.getResourceId(1, -1)
                if (resourceId != -1) {
                    drawable = ResourceLoader.getDrawable(imageView.context, resourceId)
                    if (drawable != null) {
                        imageView.setImageDrawable(drawable)
                    }
                }
            }
            // Tint list and tint mode at indices 2 and 3 are applied only when present, leaving
            // the view's existing values otherwise.
            if (typedArray.hasValue(2)) {
                imageView.imageTintList = styled.getColorStateList(2)
            }
            if (typedArray.hasValue(3)) {
                imageView.imageTintMode = DrawableUtils.parseTintMode(typedArray.getInt(3, -1), null)
            }
        } finally {
            styled.recycle()
        }
    }

    /**
     * Failure callback for the sign-in request. The button is enabled again in both cases, but
     * only non-cancel errors show their message, so a cancel leaves the error text as it
     * was.
     */
    override fun onError(error: Any?) {
        val exception = error as GetCredentialException
        val isCancelled = exception is GetCredentialCancellationException
        val form = owner as CompatHolder
        val button: View = form.payload as Button
        if (isCancelled) {
            button.isEnabled = true
        } else {
            button.isEnabled = true
            (form.head as TextView).text = exception.message
        }
    }

    /**
     * Success callback that accepts only the credential whose type string matches the Google ID
     * token type. It then extracts the ID token and passes it, with the nonce kept in state, to
     * PreviewOrSaveTask (kind 1) on the activity's executor.
     */
    override fun onResult(result: Any?) {
        val response = result as GetCredentialResponse
        val form = owner as CompatHolder
        val errorText = form.head as TextView
        val button = form.payload as Button
        try {
            val credential = response.credential
            if (credential !is CustomCredential ||
                "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL" != credential.type
            ) {
                throw IllegalStateException("Google returnerade en ok\u00e4nd inloggningstyp.")
            }
            val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
            val nonce = state as String?
            (form.tail as MainActivity).backgroundExecutor.execute(PreviewOrSaveTask(form, idToken, nonce, button, errorText))
        } catch (e: Exception) {
            button.isEnabled = true
            errorText.text = e.message
        }
    }

    /**
     * Status 0 runs one task with result.payload, and any other status runs another with the status
     * code. Both are handed to the executor in state instead of running inline.
     */
    fun deliverResult(result: ServiceResult) {
        val status = result.status
        val executor = state as MainThreadExecutor
        val callback = owner as ResultCallback
        if (status == 0) {
            executor.execute(CallbackRunnable(callback, result.payload, 7, false))
        } else {
            executor.execute(FailureRunnable(callback, status))
        }
    }

    @Throws(CodedException::class, IOException::class, JSONException::class)
    fun postPlanAction(body: JSONObject, accessToken: String?): JSONObject {
        return request("POST", (owner as String) + "/api/plans", body, null, accessToken)
    }

    companion object {

        @JvmStatic
        @Throws(CodedException::class, IOException::class, JSONException::class)
        fun request(
            method: String,
            url: String,
            body: JSONObject?,
            apiKey: String?,
            accessToken: String?
        ): JSONObject {
            // Makes one blocking HTTP call, so callers must keep it off the Android main thread,
            // where network access throws NetworkOnMainThreadException.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            // Connecting may take up to 15 seconds and each read up to 45 seconds before the call
            // fails with a timeout IOException.
            connection.connectTimeout = 15000
            connection.readTimeout = 45000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-TheBattle-Client", "android")
            if (apiKey != null) {
                connection.setRequestProperty("apikey", apiKey)
            }
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken)
            }
            val responseCode: Int
            val builder = StringBuilder()
            // The connection is released in finally, also when writing or reading throws.
            try {
                // The body is written as UTF-8 JSON only when present, so GET calls such as getConfig
                // send none.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { outputStream ->
                        outputStream.write(body.toString().toByteArray(StandardCharsets.UTF_8))
                    }
                }
                responseCode = connection.responseCode
                // Non-2xx replies are read from errorStream, which can be null; in that case the body
                // is treated as empty.
                val inputStream = if (responseCode >= 200 && responseCode < 300) {
                    connection.inputStream
                } else {
                    connection.errorStream
                }
                if (inputStream != null) {
                    // Lines are joined without separators, which is harmless for JSON because line
                    // breaks there are only whitespace.
                    BufferedReader(InputStreamReader(inputStream, StandardCharsets.UTF_8)).use { reader ->
                        while (true) {
                            val line = reader.readLine() ?: break
                            builder.append(line)
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            if (responseCode >= 200 && responseCode < 300) {
                // A 2xx body is trimmed, and an empty one yields an empty object. An array yields
                // its first object: [] gives {}, and [{"id":"a"},{"id":"b"}] gives the object with
                // id a, which is how single-row RPC replies become objects.
                val text = builder.toString().trim { it <= ' ' }
                if (text.isEmpty()) {
                    return JSONObject()
                }
                if (text.startsWith("[")) {
                    val array = JSONArray(text)
                    return if (array.length() == 0) JSONObject() else array.getJSONObject(0)
                }
                return JSONObject(text)
            }
            var message = "Serverfel ($responseCode)."
            try {
                val error = JSONObject(builder.toString())
                // Picks error, else message, else msg, else the generic text. For example, a 401
                // with {"msg":"Invalid"} throws CodedException(401, "Invalid"), while a body that
                // is not JSON keeps the generic text.
                message = error.optString("error", error.optString("message", error.optString("msg", message)))
            } catch (e: Exception) {
                // Body is not JSON; keep the generic message.
            }
            throw CodedException(responseCode, message)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parseSession(json: JSONObject): Session {
            val user = json.optJSONObject("user")
            return Session(
                json.getString("access_token"),
                json.getString("refresh_token"),
                System.currentTimeMillis() + (json.optDouble("expires_in", 3600.0) * 1000.0).toLong(),
                if (user == null) "" else user.optString("id"),
                if (user != null) user.optString("email") else ""
            )
        }

        @JvmStatic
        @Throws(NoSuchAlgorithmException::class)
        fun sha256Hex(input: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
            val builder = StringBuilder(digest.size * 2)
            val length = digest.size
            for (i in 0 until length) {
                builder.append(String.format("%02x", digest[i].toInt() and 0xff))
            }
            return builder.toString()
        }
    }
}
