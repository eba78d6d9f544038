package com.weldelor.bleproofcentral

//necessary constants to be used to request specific bluetooth and location behaviors
//from other apps
private const val ENABLE_BLUETOOTH_REQUEST_CODE = 1
/**
 * Request codes must differ so each returned result can be matched to the request that made it.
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
/**
 * Unlike the read and write UUIDs, this one does not share SERVICE_UUID's base, so it cannot be
 * derived from it.
 */
private const val CHAR_FOR_INDICATE_UUID = "25AE1444-05D3-4C5B-8281-93D4E07420CF"

// UUID of the Client Characteristic Configuration Descriptor (for indications)
private const val CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"
