package com.melrolia.near;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The sensor's side of notifications: Robolectric's GATT only answers whether a characteristic
 * may notify, so this one also keeps the characteristics the app has switched notifications on for.
 */
@Implements(BluetoothGatt.class)
public class NotifyingGatt extends ShadowBluetoothGatt {
    private final Set<BluetoothGattCharacteristic> notifying =
            Collections.synchronizedSet(new HashSet<BluetoothGattCharacteristic>());

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (enable) {
            notifying.add(characteristic);
        } else {
            notifying.remove(characteristic);
        }
        return super.setCharacteristicNotification(characteristic, enable);
    }

    public static boolean notifies(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        return ((NotifyingGatt) Shadow.extract(gatt)).notifying.contains(characteristic);
    }
}
