// Stand-in for the TikTok OpenSDK share library, which no registry here serves: only what this app calls.
package com.tiktok.open.sdk.share.model

import com.tiktok.open.sdk.share.MediaType

class MediaContent(val mediaType: MediaType, val mediaPaths: ArrayList<String>)
