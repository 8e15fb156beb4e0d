// Stand-in for Play services' ApiException and its Status (12501: sign-in cancelled).
package com.google.android.gms.common.api

class Status(val statusCode: Int)

class ApiException(val status: Status) : Exception("${status.statusCode}: ")
