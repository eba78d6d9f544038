/*
 * Runs a Bluetooth LE central. It makes sure Bluetooth is on and fine location is granted, scans
 * for a peripheral that advertises the proofing service, and connects to the first match. It then
 * follows a fixed chain of GATT callbacks: discover services, enable indications, then read the
 * state. After that it opens a sequence of dialogs that send commands. The scan callback sets the
 * gatt field, and write depends on it. Read and indicated values appear as text in the state view.
 * The dialog callbacks chain the home, tilted and spacing dialogs, and each writes a short UTF-8
 * command string.
 */
package com.weldelor.bleproofcentral

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.bluetooth.*
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.ParcelUuid
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import java.util.UUID

//necessary constants to be used to request specific bluetooth and location behaviors
//from other apps
private const val ENABLE_BLUETOOTH_REQUEST_CODE = 1
/**
 * These request codes tell apart the replies that arrive in onActivityResult and
 * onRequestPermissionsResult.
 */
private const val LOCATION_PERMISSION_REQUEST_CODE = 2

//unique tag for communicating between activities/fragments
const val EXTRA_MESSAGE = "com.example.myfirstapp.MESSAGE"

//Service_UUID uniquely identifies the Proofing service we are attempting to connect to
private const val SERVICE_UUID = "B91E5861-0294-45CA-8DCF-FB7FE341C571"

//each of these UUIDs indicate a specific gatt characteristic that allows for communicating over a service
//Read and indicate are used to tell the peripheral to update the central of its current state
private const val CHAR_FOR_READ_UUID = "B91E5862-0294-45CA-8DCF-FB7FE341C571"
private const val CHAR_FOR_WRITE_UUID = "B91E5863-0294-45CA-8DCF-FB7FE341C571"
private const val CHAR_FOR_INDICATE_UUID = "25AE1444-05D3-4C5B-8281-93D4E07420CF"

// UUID of the Client Characteristic Configuration Descriptor (for indications)
private const val CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"

class MainActivity : AppCompatActivity(), EnterSpacingDialog.SpacingDialogListener,
    SetHomePositionDialog.HomeSetDialogListener, SetTiltedPositionDialog.TiltedSetDialogListener {

    /**
     * The lookup is lazy, so the system service is fetched on first use in onCreate, once the
     * activity has a context.
     */
    private val bluetoothAdapter by lazy { getSystemService(BluetoothManager::class.java).adapter }
    /**
     * This is assigned only by scanCallback. Calling write before a scan result arrives throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var gatt: BluetoothGatt

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // If Bluetooth is off, the user is asked to enable it. A refusal stops the flow, because
        // onActivityResult continues only on RESULT_OK.
        if (bluetoothAdapter.isEnabled) checkLocationPermission()
        else startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BLUETOOTH_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE && resultCode == RESULT_OK) checkLocationPermission()
    }

    private fun checkLocationPermission() {
        if (checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) startScan()
        else requestPermissions(arrayOf(ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty grantResults array, as delivered for an interrupted request,
        // as a denial, so no scan starts.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startScan()
    }

    private fun startScan() {
        // Filtering on the service UUID means only peripherals that advertise the proofing service
        // produce results. Default scan settings are used.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SERVICE_UUID)).build()
        bluetoothAdapter.bluetoothLeScanner.startScan(listOf(filter), ScanSettings.Builder().build(), scanCallback)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // The scan stops on the first match, so a single device is connected. autoConnect
            // false asks for a direct connection attempt.
            bluetoothAdapter.bluetoothLeScanner.stopScan(this)
            gatt = result.device.connectGatt(this@MainActivity, false, gattCallback)
        }
    }

    /**
     * Precondition: service discovery has completed and found the service, otherwise getService
     * has nothing to return.
     */
    private fun BluetoothGatt.characteristic(uuid: String) =
        getService(UUID.fromString(SERVICE_UUID)).getCharacteristic(UUID.fromString(uuid))

    /**
     * GATT callbacks arrive off the main thread, so the view update is posted to the UI thread.
     * The bytes are decoded with the platform default charset.
     */
    private fun show(value: ByteArray) = runOnUiThread { findViewById<TextView>(R.id.state).text = String(value) }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only a transition to connected starts discovery. Disconnects and the status code are
            // not acted on.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val characteristic = gatt.characteristic(CHAR_FOR_INDICATE_UUID)
            // Both steps are needed. setCharacteristicNotification enables delivery on this side,
            // and writing ENABLE_INDICATION_VALUE to the CCC descriptor tells the peripheral to
            // send indications.
            gatt.setCharacteristicNotification(characteristic, true)
            val descriptor = characteristic.getDescriptor(UUID.fromString(CCC_DESCRIPTOR_UUID))
            descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Android GATT handles one outstanding operation at a time. The read therefore waits
            // until the descriptor write completes, because issuing it alongside the write would
            // fail.
            gatt.readCharacteristic(gatt.characteristic(CHAR_FOR_READ_UUID))
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            show(c.value)
            // After the first state read, the home dialog opens. The fragment transaction is
            // posted to the UI thread.
            runOnUiThread { SetHomePositionDialog().show(supportFragmentManager, null) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, c: BluetoothGattCharacteristic) = show(c.value)
    }

    /**
     * Precondition: gatt is set and its services are discovered. For example, "home" becomes four
     * UTF-8 bytes written to the write characteristic.
     */
    private fun write(command: String) {
        val characteristic = gatt.characteristic(CHAR_FOR_WRITE_UUID)
        characteristic.value = command.toByteArray()
        gatt.writeCharacteristic(characteristic)
    }

    override fun onHomeSetDialogPositiveClick(dialog: DialogFragment) {
        write("home")
        // Saving home then continues as if Skip had been pressed, which opens the tilted dialog.
        onHomeSetDialogNeutralClick(dialog)
    }

    override fun onHomeSetDialogNegativeClick(dialog: DialogFragment) {}

    override fun onHomeSetDialogNeutralClick(dialog: DialogFragment) =
        SetTiltedPositionDialog().show(supportFragmentManager, null)

    override fun onTiltedSetDialogPositiveClick(dialog: DialogFragment) {
        write("tilted")
        // The spacing prompt opens only after the tilted position is saved. Cancel ends the
        // sequence.
        EnterSpacingDialog().show(supportFragmentManager, null)
    }

    override fun onTiltedSetDialogNegativeClick(dialog: DialogFragment) {}

    /**
     * A value of 35, for example, sends "spacing=35".
     */
    override fun onSpacingDialogPositiveClick(newValue: Int) = write("spacing=$newValue")
}
