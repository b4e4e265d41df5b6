/*
 * Holds the server state that the main screen observes: whether the server is running, the URLs it
 * can be reached at, and the last error. A local broadcast receiver, registered at construction
 * and unregistered in onCleared, posts new values whenever the service announces a state change.
 * syncRunningState reads WebDavService.serverRunning directly and aligns the values without
 * waiting for a broadcast.
 */
package com.norvabex.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.norvabex.service.WebDavService
import com.norvabex.settings.AppSettings

class MainViewModel(app: Application) : AndroidViewModel(app) {

    val settings = AppSettings(app)

    private val lbm = LocalBroadcastManager.getInstance(app)

    private val _running = MutableLiveData(false)
    val running: LiveData<Boolean> = _running

    private val _serverUrls = MutableLiveData<List<String>>(emptyList())
    val serverUrls: LiveData<List<String>> = _serverUrls

    private val _error = MutableLiveData<String?>(null)
    val error: LiveData<String?> = _error

    // Receives server state changes broadcast by the service
    @Suppress("DEPRECATION")
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val isRunning = intent.getBooleanExtra("running", false)
            // postValue queues each update onto the main thread, so this works whatever thread the
            // broadcast is delivered on.
            _running.postValue(isRunning)
            if (isRunning) {
                _serverUrls.postValue(buildServerUrls())
                // A start broadcast clears any earlier error.
                _error.postValue(null)
            } else {
                _serverUrls.postValue(emptyList())
                // A stop broadcast that carries no error extra leaves the previous error in place
                // rather than clearing it.
                intent.getStringExtra("error")?.let {
                    _error.postValue(it)
                }
            }
        }
    }

    init {
        lbm.registerReceiver(receiver, IntentFilter("com.norvabex.STATE_CHANGED"))
    }

    fun syncRunningState() {
        val isRunning = WebDavService.serverRunning
        // Values change only when the state differs, so repeated calls do not re-notify observers.
        // Because setValue is used here, this must be called on the main thread.
        if (_running.value != isRunning) {
            _running.value = isRunning
            if (isRunning) _serverUrls.value = buildServerUrls()
            else           _serverUrls.value = emptyList()
        }
    }

    override fun onCleared() {
        super.onCleared()
        lbm.unregisterReceiver(receiver)
    }

    fun buildServerUrls(): List<String> {
        val scheme = if (settings.useSSL) "https" else "http"
        val port   = settings.port
        return WebDavService.allDeviceIps()
            .map { (_, ip) -> "$scheme://$ip:$port" }
            .ifEmpty { listOf("$scheme://0.0.0.0:$port") }
    }
}
