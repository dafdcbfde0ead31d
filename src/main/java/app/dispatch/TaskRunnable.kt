/*
 * Bundles many unrelated deferred actions into one Runnable. Each instance holds three untyped
 * values and an integer kind, and run() casts the values to the types that kind expects before
 * performing exactly one action. The actions cover emoji font loading, view transition cleanup,
 * session updates, forwarding results and errors to listeners, Firestore bundle loading and local
 * writes, Tasks plumbing, Flutter channel and plugin replies, ID token fetches, and video renderer
 * calls. No state is kept between runs apart from what the passed objects hold, so the caller must
 * pair each kind with values of the matching types. Any kind outside 0 to 27 falls through to the
 * video frame writer.
 */
package app.dispatch

import android.content.Intent
import android.graphics.Rect
import android.util.Log
import android.util.Pair
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import analytics.SessionState
import analytics.SessionStore

import app.FirebaseApp
import app.Timestamp

import auth.AuthHandler
import auth.AuthResult

import batch.WriteBatch

import bundle.BundleLoader
import bundle.BundleMetadata
import bundle.BundleReader
import bundle.NamedQueryElement

import callables.LocalWriteMutations

import channel.MethodChannelHandler

import checks.Checks

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import core.FirestoreClient
import core.Forwarder
import core.NamedQueryResult
import core.QueryData
import core.ScheduledTask
import core.TaskForwarder

import coreplugin.AppDetails
import coreplugin.AppInfoProvider

import drm.Pending
import drm.PendingCallback

import emoji.EmojiFontConfig

import enums.WriteTypes

import errors.Errors

import events.ResultHolder

import firestore.BundleElement
import firestore.BundleSink
import firestore.Commit
import firestore.EagerGarbageCollector
import firestore.FirestoreErrorCode
import firestore.FirestoreException
import firestore.LocalStoreCall
import firestore.SaveBundleTask
import firestore.UpdateMask

import firestoreplugin.FirestoreResult
import firestoreplugin.FirestoreWrapper
import firestoreplugin.Firestores
import firestoreplugin.IndexState
import firestoreplugin.WriteOperation

import indexing.IndexManager

import input.KeyHandler

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry

import java.io.IOException
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

import kotlin.jvm.internal.Ref

import listen.ListenTask

import lists.ProviderHolder
import lists.ProviderUtils

import local.ListenSource
import local.LocalStore
import local.MutationBatchResult
import local.QueryTarget

import logging.Logger

import media.ProfileItem

import messaging.IntentHandler

import messagingplugin.MessagingHandler
import messagingplugin.MessagingResult

import mutation.DeleteMutation
import mutation.MutationItem
import mutation.Precondition

import org.webrtc.EglRenderer
import org.webrtc.VideoFileRenderer
import org.webrtc.VideoFrame

import p2p.Connection
import p2p.PeerListener

import player.ContextProvider
import player.OutputResult
import player.ProviderCache
import player.RequestState

import source.ProviderItem
import source.SnapshotFailure
import source.SnapshotListener
import source.SnapshotSink

import support.Completable
import support.Signal
import support.Utils

import transition.FragmentTransitionState
import transition.TransitionContext
import transition.TransitionHelper
import transition.TransitionHelperImpl

import util.FontProviderHelper

/**
 * Runs one of several deferred actions, selected by [kind], on the three values it was given.
 */
class TaskRunnable(
    val target: Any?,
    val argument: Any?,
    val extra: Any?,
    val kind: Int,
) : Runnable {
    /**
     * Each branch returns after its single action, so one call to run performs one action. If a
     * value's type does not match what its kind expects, the first failing cast throws
     * ClassCastException before any work is done.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 finds an emoji font provider for the config's context and starts loading
                // it, reporting through the logger-typed callback and the given executor.
                val config = target as EmojiFontConfig
                val callback = argument as Logger
                val executor = extra as ThreadPoolExecutor
                try {
                    // A null result means no provider could be resolved. It is turned into an
                    // exception so the catch below reports it through the callback instead of
                    // continuing.
                    val fontConfig = FontProviderHelper.findProvider(config.context)
                    if (fontConfig == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val loader = fontConfig.loader as FontLoader
                    // The executor is stored on the loader while holding loader.lock. The same
                    // executor is then handed to the load callback, so both refer to one executor.
                    synchronized(loader.lock) {
                        loader.executor = executor
                    }
                    fontConfig.loader.load(LoaderCallback(callback, executor))
                } catch (e: Throwable) {
                    // Any failure reaches the callback, including a missing provider or a wrong
                    // loader type. The executor is then shut down because no load will use it.
                    callback.onFailed(e)
                    executor.shutdown()
                }
                return
            }
            1 -> {
                val container = target as ViewGroup
                val view = argument as View?
                val effect = extra as TransitionContext
                // Kind 1 first ends the view's pending transition in the container, then finishes
                // the transition recorded in the effect's operation.
                container.endViewTransition(view)
                (effect.info.operation as TransitionHelperImpl).finishTransition(effect)
                return
            }
            2 -> {
                val first = target as TransitionHelperImpl
                val last = argument as TransitionHelperImpl
                val state = extra as FragmentTransitionState
                val sharedElements = state.sharedElements
                // Kind 2 passes the incoming helper, the outgoing helper and the state's shared
                // elements to Checks.requireParameter under the names shown, and does nothing
                // else.
                Checks.requireParameter(last, "inFragment")
                Checks.requireParameter(first, "outFragment")
                Checks.requireParameter(sharedElements, "sharedElements")
                return
            }
            3 -> {
                val impl = target as TransitionHelper
                val view = argument as View?
                val rect = extra as Rect
                // Kind 3 sets the epicenter of the view to the given rect through the static
                // TransitionHelper call.
                TransitionHelper.setEpicenter(view, rect)
                return
            }
            4 -> {
                // Kind 4 refreshes the session store from the holder's current provider list and
                // reattaches user info.
                val cache = target as ProviderCache
                val holder = argument as ProviderHolder
                val readingItem = extra as ProviderItem?
                val providers = holder.getProviders()
                val state = cache.sessionState as SessionState
                // Both the holder and the data of the session state are asserted with !!, so a
                // state missing either throws NullPointerException here.
                val contextHolder = state.holder!!
                val store = state.data!!
                store.providers = ProviderUtils.collect(providers)
                // The first provider becomes the selection, and readingItem must then be non-null.
                // With an empty list, selected and selectedWrapper keep whatever values they had
                // before.
                if (!providers.isEmpty()) {
                    store.selected = providers.get(0) as ProviderItem
                    store.selectedWrapper = readingItem!!
                }
                // A session is created only once. Later runs reuse it even when the provider list
                // or selection has changed.
                if (store.session == null) {
                    store.session = SessionStore.create(contextHolder, store.providers, store.selected, store.advertiseData)
                }
                // User info is set again on every run, whether or not a session was just created.
                store.setUserInfo((contextHolder as ContextProvider).get())
                return
            }
            5 -> {
                val events = target as ResultHolder
                // Kind 5 reads the pair as (window index, item) and passes both, with the optional
                // error, to the onError of the owner's callback.
                val pair = argument as Pair<*, *>
                val error = extra as Exception?
                val listener = (events.owner as RequestState).callback
                // pair.first must hold a boxed Int; any other type fails this cast.
                val windowIndex = pair.first as Int
                val item = pair.second as ProviderItem?
                (listener as SessionState).onError(windowIndex, item, error)
                return
            }
            6 -> {
                (target as ResultHolder).handle(argument as ProfileItem?, extra as OutputResult?)
                return
            }
            7 -> {
                val dispatcher = target as Pending
                val listener = argument as PendingCallback
                val error = extra as Exception?
                listener.onError(dispatcher.index, dispatcher.item, error)
                return
            }
            8 -> {
                val dispatcher = target as SnapshotListener
                val sink = argument as SnapshotSink
                val data = extra as SnapshotFailure?
                sink.deliver(dispatcher.index, dispatcher.item, data)
                return
            }
            9 -> {
                val completable = target as Completable
                val signal = argument as Signal
                // Kind 9 only fires the signal.
                signal.fire()
                return
            }
            10 -> {
                (target as ResultHolder).handle(argument as ProfileItem?, extra as OutputResult?)
                return
            }
            11 -> {
                val forwarder = target as Forwarder
                val value = argument
                val error = extra as FirestoreException?
                if (!forwarder.muted) {
                    forwarder.delegate.onEvent(value, error)
                }
                return
            }
            12 -> {
                // Kind 12 loads a Firestore bundle from the reader into the local store and
                // reports progress and the outcome to the sink. The outer finally closes the
                // reader's input whatever happens.
                val client = target as FirestoreClient
                val reader = argument as BundleReader
                val sink = extra as BundleSink
                val syncEngine = client.syncEngine
                val localStore = syncEngine.localStore
                try {
                    try {
                        // Metadata is read lazily. When it is unset, the first element must be
                        // BundleMetadata; otherwise the reader is aborted and the throw lands in
                        // the catch, which hands the sink an INVALID_ARGUMENT exception. Resetting
                        // bytesRead to 0 keeps the metadata element out of later byte counts.
                        var metadata = reader.metadata
                        if (metadata == null) {
                            val element = reader.readNext()
                            if (element !is BundleMetadata) {
                                reader.abort("Expected first element in bundle to be a metadata object")
                                throw NullPointerException()
                            }
                            metadata = element
                            reader.metadata = metadata
                            reader.bytesRead = 0L
                        }
                        // When the local store already reports a newer bundle, reading and saving
                        // are skipped, and the sink still gets the final result built below.
                        if (!localStore.hasNewerBundle(metadata)) {
                            // The first progress report shows 0 of totalDocuments and 0 of
                            // totalBytes, before any document element has been read.
                            sink.updateProgress(BundleElement(0, metadata.totalDocuments, 0L, metadata.totalBytes, null, 2))
                            val loader = BundleLoader(localStore, metadata)
                            var currentBytes = 0L
                            while (true) {
                                // The metadata rule from above is rechecked on every pass of the
                                // loop.
                                if (reader.metadata == null) {
                                    val element = reader.readNext()
                                    if (element !is BundleMetadata) {
                                        reader.abort("Expected first element in bundle to be a metadata object")
                                        throw NullPointerException()
                                    }
                                    reader.metadata = element
                                    reader.bytesRead = 0L
                                }
                                // A null from readNext means the input is exhausted and ends the
                                // loop.
                                val element = reader.readNext() ?: break
                                val bytesRead = reader.bytesRead
                                // The loader gets the bytes consumed by this element alone. For
                                // example, cumulative counts of 120 and then 300 pass 120 and then
                                // 180. Only non-null progress values are forwarded to the sink.
                                val progress = loader.addElement(element, bytesRead - currentBytes)
                                if (progress != null) {
                                    sink.updateProgress(progress)
                                }
                                currentBytes = bytesRead
                            }
                            // After the last element, the loader's applied changes are emitted
                            // through the sync engine, and only then is the bundle saved in a
                            // persistence task.
                            syncEngine.emitChanges(loader.applyChanges(), null)
                            val saveTask = SaveBundleTask(6, localStore, metadata)
                            localStore.persistence.runTask("Save bundle", saveTask)
                        }
                        // The final result reports every document and byte as loaded. This holds
                        // both after a full load and when the load was skipped.
                        val totalDocuments = metadata.totalDocuments
                        val totalBytes = metadata.totalBytes
                        sink.setResult(BundleElement(totalDocuments, totalDocuments, totalBytes, totalBytes, null, 3))
                    } catch (e: Exception) {
                        // Any exception thrown above is logged at VERBOSE and reaches the sink
                        // wrapped as INVALID_ARGUMENT, so the sink's task fails rather than
                        // hanging.
                        Logger.log(Log.VERBOSE, "Firestore", "Loading bundle failed : %s", e)
                        sink.setException(FirestoreException("Bundle failed to load", FirestoreErrorCode.INVALID_ARGUMENT, e))
                    }
                } finally {
                    closeBundle(reader)
                }
                return
            }
            13 -> {
                val client = target as FirestoreClient
                val name = argument as String?
                val result = extra as TaskCompletionSource<Any?>
                val store = client.localStore
                // Kind 13 looks up a named query, whose name may be null, inside a persistence
                // transaction. A hit is copied field by field into a NamedQueryResult; a miss
                // completes the result with null.
                val call = LocalStoreCall(22, store, name)
                val namedQuery = store.persistence.runTransaction("Get named query", call) as NamedQueryElement?
                if (namedQuery != null) {
                    val bundledQuery = namedQuery.bundledQuery
                    val query = bundledQuery.target
                    result.setResult(
                        NamedQueryResult(
                            query.path,
                            query.collectionGroup,
                            query.filters,
                            query.orderBy,
                            query.limit,
                            bundledQuery.limitType,
                            query.startAt,
                            query.endAt
                        )
                    )
                } else {
                    // A null result means no named query was found, not that an error occurred.
                    result.setResult(null)
                }
                return
            }
            14 -> {
                // Kind 14 writes the mutations locally and stores the completion source under the
                // new batch id. The source is not completed here.
                val client = target as FirestoreClient
                val mutations = argument as List<*>
                val result = extra as TaskCompletionSource<Any?>
                val syncEngine = client.syncEngine
                // checkCallback is called with the label writeMutations before anything is
                // written.
                syncEngine.checkCallback("writeMutations")
                val store = syncEngine.localStore
                // A single timestamp taken from the current time applies to the whole batch.
                val timestamp = Timestamp(Date())
                // Keys go into a set, so duplicate document keys collapse, while the mutation list
                // itself is passed on unchanged.
                val keys = HashSet<Any?>()
                for (mutation in mutations as List<MutationItem>) {
                    keys.add(mutation.key)
                }
                val write = LocalWriteMutations(store, keys, mutations, timestamp)
                val batchResult = store.persistence.runTransaction("Locally write mutations", write) as MutationBatchResult
                val batchId = batchResult.batchId
                val pending = syncEngine.pendingTasks
                // The pending map is keyed by current user, and each inner map is keyed by batch
                // id. An inner map is created on a user's first write.
                var map = pending.get(syncEngine.currentUser) as MutableMap<Any?, Any?>?
                if (map == null) {
                    map = HashMap()
                    pending.put(syncEngine.currentUser, map)
                }
                map.put(batchId, result)
                // The source is stored before the changes are emitted and fillPipeline is called.
                syncEngine.emitChanges(batchResult.changes, null)
                syncEngine.remote.fillPipeline()
                return
            }
            15 -> {
                val store = target as LocalStore
                val listener = argument as ListenTask
                val query = extra as QueryData
                // Kind 15 allocates a target id for the listener. The generator advances by 2, so
                // nextId 4 gives this listener 4 and leaves 6. Every id from one generator
                // therefore keeps the parity of the first one.
                val generator = store.targetIdGenerator
                val targetId = generator.nextId
                generator.nextId = targetId + 2
                listener.targetId = targetId
                val targetData = QueryTarget(
                    query,
                    targetId,
                    store.persistence.getReferenceDelegate().getCurrentSequenceNumber(),
                    ListenSource.LISTEN
                )
                // The same target data, built with the current sequence number and LISTEN source,
                // goes both on the listener and into the target cache.
                listener.targetData = targetData
                store.targetCache.addTarget(targetData)
                return
            }
            16 -> {
                // Kind 16 runs the callable and chains its Task on the executor, forwarding the
                // outcome into source.
                val callable = target as Callable<*>
                val executor = argument as Executor
                val source = extra as TaskCompletionSource<Any?>
                try {
                    (callable.call() as Task<Any?>).continueWith(executor, TaskForwarder(source))
                } catch (e: Exception) {
                    // Exceptions thrown by call(), or by a result that is not a Task and so fails
                    // the cast, fail the source directly.
                    source.setException(e)
                } catch (e: Throwable) {
                    // Any other Throwable is wrapped in IllegalStateException, so the source is
                    // always completed when call() fails.
                    source.setException(IllegalStateException("Unhandled throwable in callTask.", e))
                }
                return
            }
            17 -> {
                val service = target as IntentHandler
                val intent = argument as Intent?
                val source = extra as TaskCompletionSource<Any?>
                try {
                    // Kind 17 handles the intent and completes the source with null in finally.
                    // Waiters are released even when handle throws, but the exception still leaves
                    // run.
                    service.handle(intent)
                } finally {
                    source.setResult(null)
                }
                return
            }
            18 -> {
                val handler = target as MethodChannelHandler
                val method = argument as String
                val arguments = extra as Any
                val channel = handler.channel
                // Kind 18 invokes the method with no result callback. When the handler has no
                // channel, the call is dropped without any notice.
                if (channel != null) {
                    channel.invokeMethod(method, arguments, null)
                }
                return
            }
            19 -> {
                val lastPeers = target as Ref.ObjectRef<Any?>
                val connection = argument as Connection
                val listener = extra as PeerListener
                // Kind 19 compares peerList.toString() with the last string it sent, so identical
                // consecutive peer lists are neither logged nor sent. With no event sink, the list
                // is logged and remembered but not sent.
                if (lastPeers.element != connection.peerList.toString()) {
                    lastPeers.element = connection.peerList.toString()
                    Log.d("ContentValues", "FlutterP2pConnection Peers are " + Gson().toJson(connection.peerList))
                    val eventSink = listener.eventSink
                    if (eventSink != null) {
                        eventSink.success(Gson().toJson(connection.peerList))
                    }
                }
                return
            }
            20 -> {
                val responder = target as KeyHandler
                val data = argument as KeyData
                val event = extra as KeyEvent
                // Kind 20 synthesizes a key event with false as the first argument, the data's
                // physical and logical keys, and the original event's time.
                responder.synthesizeEvent(false, data.physicalKey, data.logicalKey, event.eventTime)
                return
            }
            21 -> {
                val handler = target as AuthHandler
                val result = argument as AuthResult
                val forceRefresh = extra as Boolean?
                val user = Utils.currentUser(handler)
                val error = if (user == null) {
                    Errors.notAvailable()
                } else {
                    try {
                        // A null forceRefresh throws here inside the try, so it becomes an error
                        // reply through Errors.fromException rather than a crash.
                        val refresh: Boolean = forceRefresh!!
                        // Tasks.await blocks the calling thread and throws IllegalStateException
                        // on the main thread. Any such failure also ends up in the catch.
                        result.success(
                            Checks.toMap(
                                Tasks.await(
                                    FirebaseAuth.getInstance(FirebaseApp.getInstance(user.appName))
                                        .getIdToken(user, refresh)
                                )
                            )
                        )
                        // Returning here skips the shared error reply below.
                        return
                    } catch (e: Exception) {
                        Errors.fromException(e)
                    }
                }
                result.error(error)
                return
            }
            22 -> {
                val provider = target as AppInfoProvider
                val app = argument as FirebaseApp
                val source = extra as TaskCompletionSource<Any?>
                try {
                    // Kind 22 builds AppDetails for the app. The app is checked to be not deleted
                    // before each of its reads.
                    app.checkNotDeleted()
                    val name = app.name
                    app.checkNotDeleted()
                    val options = AppInfoProvider.toOptions(app.options)
                    app.checkNotDeleted()
                    val storage = app.dataCollectionConfigStorage.get()
                    // The data collection flag is read while holding the storage object's lock.
                    val collectionEnabled = synchronized(storage) {
                        storage.dataCollectionEnabled
                    }
                    // This blocks until the registry returns the plugin constants for the app.
                    val constants = Tasks.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app))
                    val details = AppDetails()
                    if (name == null) {
                        // A null name or null constants throws IllegalStateException, which fails
                        // the source through the catch.
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    details.name = name
                    details.options = options
                    details.automaticDataCollection = collectionEnabled
                    if (constants == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    details.pluginConstants = constants
                    source.setResult(details)
                } catch (e: Exception) {
                    source.setException(e)
                }
                return
            }
            23 -> {
                // Kind 23 applies a list of write operations as one Firestore batch and replies
                // through the result.
                val wrapper = target as FirestoreWrapper
                val operations = argument as List<*>
                val result = extra as FirestoreResult
                val firestore: FirebaseFirestore
                val batch: WriteBatch
                val iterator: Iterator<*>
                try {
                    firestore = Firestores.get(wrapper)
                    firestore.clientProvider.ensureStarted()
                    batch = WriteBatch(firestore)
                    iterator = operations.iterator()
                } catch (e: Exception) {
                    Checks.replyError(result, e)
                    return
                }
                try {
                    while (iterator.hasNext()) {
                        val operation = iterator.next() as WriteOperation
                        val type = operation.type
                        if (type == 0) {
                            // A type of 0 throws, which aborts the whole batch with an error
                            // reply.
                            throw NullPointerException()
                        }
                        val path = operation.path!!
                        val data = operation.data
                        val ref = firestore.document(path)
                        // As the branches below show, write type 1 takes the update path, 2 the
                        // set path and 3 delete. Any other value is skipped without error.
                        val writeType = WriteTypes.toWriteType(type)
                        val key = ref.key
                        if (writeType != 1) {
                            if (writeType != 2) {
                                if (writeType != 3) {
                                    continue
                                }
                                batch.firestore.validateReference(ref)
                                batch.checkNotCommitted()
                                // A delete carries no precondition, so deleting a missing document
                                // is not rejected here.
                                batch.mutations.add(DeleteMutation(key, Precondition.NONE))
                                continue
                            }
                            // A set requires options. merge true gives MERGE. Otherwise, null
                            // mergeFields means a full overwrite, and a list means merging only
                            // those field paths.
                            val options = operation.options!!
                            val merge = options.merge
                            val setOptions: UpdateMask
                            if (merge != null && merge) {
                                data!!
                                setOptions = UpdateMask.MERGE
                            } else {
                                val fields = options.mergeFields
                                if (fields == null) {
                                    data!!
                                    batch.set(ref, data, UpdateMask.OVERWRITE)
                                    continue
                                }
                                val fieldPaths = FontProviderHelper.toFieldPathList(fields)
                                data!!
                                setOptions = UpdateMask.mergeFieldPaths(fieldPaths)
                            }
                            batch.set(ref, data, setOptions)
                            continue
                        }
                        // An update requires data. It is parsed and added with
                        // Precondition.exists(true), so the document must exist when the batch
                        // commits.
                        data!!
                        val parsed = batch.firestore.updateParser.parseUpdate(data)
                        batch.firestore.validateReference(ref)
                        batch.checkNotCommitted()
                        batch.mutations.add(parsed.toMutation(key, Precondition.exists(true)))
                    }
                    // The batch is marked committed even when it is empty. An empty batch resolves
                    // at once with null instead of calling the client.
                    batch.checkNotCommitted()
                    batch.committed = true
                    val task: Task<Any?> = if (!batch.mutations.isEmpty()) {
                        val commit = Commit(batch, 3)
                        batch.firestore.clientProvider.call(commit)
                    } else {
                        Tasks.forResult(null)
                    }
                    // run blocks until the commit finishes. Any failure, including a failed cast
                    // or a !! on a missing path, goes to replyError.
                    Tasks.await(task)
                    result.success(null)
                } catch (e: Exception) {
                    Checks.replyError(result, e)
                }
                return
            }
            24 -> {
                val wrapper = target as FirestoreWrapper
                val configuration = argument as String?
                val result = extra as FirestoreResult
                try {
                    // Kind 24 applies the index configuration string and blocks until it is set,
                    // then replies. Errors go to replyError.
                    Tasks.await(Firestores.get(wrapper).setIndexConfiguration(configuration))
                    result.success(null)
                } catch (e: Exception) {
                    Checks.replyError(result, e)
                }
                return
            }
            25 -> {
                val wrapper = target as FirestoreWrapper
                val request = argument as IndexState
                val result = extra as FirestoreResult
                val firestore = Firestores.get(wrapper)
                val provider = firestore.clientProvider
                provider.ensureStarted()
                // Kind 25 creates the index manager lazily. It is created when the cache settings
                // are an EagerGarbageCollector or, with no cache settings, when persistence is
                // enabled.
                if (firestore.persistentCacheIndexManager == null) {
                    val settings = firestore.settings
                    val cacheSettings = settings.cacheSettings
                    if ((if (cacheSettings != null) cacheSettings is EagerGarbageCollector else settings.persistenceEnabled) ||
                        cacheSettings is EagerGarbageCollector
                    ) {
                        firestore.persistentCacheIndexManager = IndexManager(provider, 28)
                    }
                }
                val indexManager = firestore.persistentCacheIndexManager
                if (indexManager != null) {
                    // Ordinal 0 enables automatic index creation, 1 disables it, and 2 enqueues a
                    // ScheduledTask on the client's async queue after verifying the client is not
                    // terminated. Other ordinals do nothing. Each branch holds the handle's lock
                    // and ensures the client is started first.
                    val ordinal = request.ordinal
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            if (ordinal == 2) {
                                val handle = indexManager.handle as ClientHandle
                                synchronized(handle) {
                                    handle.ensureStarted()
                                    val client = handle.client as FirestoreClient
                                    client.verifyNotTerminated()
                                    val task = ScheduledTask(client, 1)
                                    client.asyncQueue.enqueue(task)
                                }
                            }
                        } else {
                            val handle = indexManager.handle as ClientHandle
                            synchronized(handle) {
                                handle.ensureStarted()
                                (handle.client as FirestoreClient).setIndexAutoCreation(false)
                            }
                        }
                    } else {
                        val handle = indexManager.handle as ClientHandle
                        synchronized(handle) {
                            handle.ensureStarted()
                            (handle.client as FirestoreClient).setIndexAutoCreation(true)
                        }
                    }
                } else {
                    // Without a manager the request only logs, and success is still sent.
                    Log.d("FlutterFirestorePlugin", "`PersistentCacheIndexManager` is not available.")
                }
                // Unlike kind 24, exceptions in this kind are not caught, so they leave run
                // without a reply.
                result.success(null)
                return
            }
            26 -> {
                val handler = target as MessagingHandler
                val arguments = argument as Map<Any?, Any?>
                val source = extra as TaskCompletionSource<Any?>
                try {
                    val messaging = FirebaseMessaging.getInstance()
                    // Kind 26 needs an enabled entry of Boolean type. A missing key or a wrong
                    // type throws and fails the source.
                    val enabled = arguments.get("enabled")!!
                    messaging.setAutoInitEnabled(enabled as Boolean)
                    source.setResult(MessagingResult(handler, messaging))
                } catch (e: Exception) {
                    source.setException(e)
                }
                return
            }
            27 -> {
                // Kind 27 removes a frame listener from the renderer through the static helper,
                // passing the latch along.
                EglRenderer.removeFrameListener(target as EglRenderer?, argument as CountDownLatch?, extra as EglRenderer.FrameListener?)
                return
            }
            else -> {
                // Any kind not matched above writes the video frame, with its I420 buffer, through
                // the file renderer.
                VideoFileRenderer.writeFrame(target as VideoFileRenderer?, argument as VideoFrame.I420Buffer?, extra as VideoFrame?)
                return
            }
        }
    }

    /**
     * Called only from the finally of kind 12. An IOException on close is logged at VERBOSE and
     * swallowed, so it cannot escape run after the sink has been given its outcome.
     */
    private fun closeBundle(reader: BundleReader) {
        try {
            reader.input.close()
        } catch (e: IOException) {
            Logger.log(Log.VERBOSE, "SyncEngine", "Exception while closing bundle", e)
        }
    }
}
