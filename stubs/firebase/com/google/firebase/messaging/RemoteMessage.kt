// 푸시 메시지의 대역(stand-in): data 맵만 담는다.
package com.google.firebase.messaging

/**
 * Only data is kept, unlike the real class, which also carries sender, message ID and
 * notification.
 */
class RemoteMessage(val data: Map<String, String>)
