/*
 * Robolectric tests drive MainActivity against shadowed Bluetooth through the enable request, the
 * location permission, the LE scan, connecting to the scanned device, reading and indications, and
 * the setup dialog's writes. The shared fixture is one GATT service holding a read, a write and an
 * indicate characteristic. connect() must run before click(), because click() reads the gatt field
 * that connect() assigns.
 */
package com.weldelor.bleproofcentral

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.*
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.le.ScanResult
import android.content.DialogInterface.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.util.UUID.fromString as uuid

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    /**
     * The id replaces one UUID character, so "2" yields B91E5862-…, a sibling of the service's
     * B91E5861-… UUID.
     */
    private fun characteristic(id: String, properties: Int) =
        BluetoothGattCharacteristic(uuid("B91E586$id-0294-45CA-8DCF-FB7FE341C571"), properties, 0)
    private val indicate = BluetoothGattCharacteristic(uuid("25AE1444-05D3-4C5B-8281-93D4E07420CF"), PROPERTY_INDICATE, 0)
    private val service = BluetoothGattService(uuid("B91E5861-0294-45CA-8DCF-FB7FE341C571"), 0).apply {
        addCharacteristic(characteristic("2", PROPERTY_READ).apply { value = "ready".toByteArray() })
        addCharacteristic(characteristic("3", PROPERTY_WRITE))
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which enabling
        // indications writes to; it is attached before the characteristic joins the service.
        indicate.addDescriptor(BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), 0))
        addCharacteristic(indicate)
    }

    /**
     * This is assigned only in connect(), so calling click() before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gatt: BluetoothGatt

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun scans() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    private fun connect(): MainActivity {
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        val activity = launch()
        val device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")
        // Exactly one scan callback must be registered, and a single result must be enough to stop
        // scanning, as the next assertion checks.
        scans().single().onScanResult(1, ScanResult(device, null, -50, 0))
        assertTrue(scans().isEmpty())
        gatt = shadowOf(device).bluetoothGatts.single()
        // The service and the notification permission are registered before notifyConnection, so
        // discovery after connecting can find them.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(indicate)
        shadowOf(gatt).notifyConnection(device.address)
        // This runs the callbacks that connecting posted, so the read value is already shown when
        // connect() returns.
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * The method returns the latest bytes written over GATT. If a click writes nothing, it returns
     * the previous write unchanged.
     */
    private fun click(button: Int, spacing: String? = null): String {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        spacing?.let { dialog.findViewById<EditText>(R.id.newSpacing)!!.setText(it) }
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
        return String(shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun asksToEnableBluetoothThenForLocationThenScans() {
        val activity = launch()
        val request = shadowOf(activity).nextStartedActivityForResult
        // Comparing pairs checks both the intent action and the request code in one assertion.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE to 1, request.intent.action to request.requestCode)
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestCode)
        // The grant result 0 is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(2, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(0))
        assertEquals(1, scans().size)
    }

    @Test
    fun showsReadValueThenIndications() {
        val state = connect().findViewById<TextView>(R.id.state)
        assertEquals("ready", state.text.toString())
        indicate.value = "moving".toByteArray()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, indicate)
        assertEquals("moving", state.text.toString())
    }

    @Test
    fun setupWritesEachSavedStep() {
        connect()
        assertEquals("home", click(BUTTON_POSITIVE))
        assertEquals("tilted", click(BUTTON_POSITIVE))
        assertEquals("spacing=120", click(BUTTON_POSITIVE, "120"))
    }

    @Test
    fun skipAndEmptySpacingWriteNothing() {
        connect()
        // Skipping writes nothing, so the latest bytes are still those written while connecting.
        assertEquals("\u0002\u0000", click(BUTTON_NEUTRAL))
        assertEquals("tilted", click(BUTTON_POSITIVE))
        // Empty and oversized spacing inputs both leave the earlier "tilted" write as the latest.
        assertEquals("tilted", click(BUTTON_POSITIVE, ""))
        assertEquals("tilted", click(BUTTON_POSITIVE, "9999999999"))
    }
}
