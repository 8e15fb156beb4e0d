// Stand-in for Glide's center-crop transformation (the loader stand-in applies it).
package com.bumptech.glide.load.resource.bitmap

class CenterCrop
