package com.ai.face.faceSearch.utils

import android.graphics.Rect

/**
 * 一张搜索到的人脸：位置、名字（人脸库中的图片文件名）和相似度
 */
data class FaceSearchResult(val faceRect: Rect, var faceName: String, var faceScore: Float)
