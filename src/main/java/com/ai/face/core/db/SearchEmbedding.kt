package com.ai.face.core.db

/**
 * 人脸库中的一张人脸：名字为图片文件名，featureArray 为其特征
 */
data class SearchEmbedding(val name: String, val featureArray: FloatArray, val timestamp: Long)
