/*
 * A runtime exception whose message embeds the name of the device that is already connected.
 */
package dev.qualatia.companion

class MobileDeviceConflictException(
    val existingDeviceName: String,
) : RuntimeException("当前电脑已连接手机「$existingDeviceName」")
