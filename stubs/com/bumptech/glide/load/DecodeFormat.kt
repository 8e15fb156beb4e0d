// Stand-in for Glide's decode format.
package com.bumptech.glide.load

enum class DecodeFormat { PREFER_ARGB_8888, PREFER_RGB_565 }
