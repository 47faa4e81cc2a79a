/*
 * A runtime exception with a fixed user-facing message and no cause.
 */
package dev.qualatia.companion

class LocalNetworkUnreachableException : RuntimeException(
    "电脑未开启云服务。请连接与电脑相同的 Wi-Fi，或在电脑上登录 Dimo 账号",
)
