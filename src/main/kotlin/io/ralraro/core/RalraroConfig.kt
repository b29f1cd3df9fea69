package io.ralraro.core

data class RalraroConfig(
    val stubIncludeMandatoryAndRequestedKeysInResponse: Boolean = true,
    val virtualServiceNonPatchableKeys: Set<String> = emptySet(),
)
