/*
 * Second name for StorageRepository; both denote the same type.
 */
package com.calletro.storage.api

import com.calletro.storage.StorageRepository

typealias IStorage = StorageRepository
