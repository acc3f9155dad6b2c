/*
 * Exposes a process-wide key/value facade that forwards every read, write and removal to one of
 * two StorageRepository instances: a plain one and a secure one, both supplied through init. Each
 * method passes the key, value and namespace through unchanged, and uses DEFAULT_NAMESPACE when
 * the caller omits the namespace. Until init runs, calls do nothing and return null, or an empty
 * list for the namespace listings. The same holds for the *Secure calls when no secure repository
 * was given.
 */
package com.calletro.storage

object LocalStorage {
    private const val DEFAULT_NAMESPACE = "calletro.v2"

    /**
     * Public and settable directly, unlike the secure repository, which only init can assign.
     */
    var storageRepository: StorageRepository? = null

    private var secureStorageRepository: StorageRepository? = null

    /**
     * Calling init again replaces both repositories, and passing no secure repository turns every
     * *Secure call into a no-op that returns null.
     */
    @JvmOverloads
    fun init(
        repository: StorageRepository,
        secureStorageRepository: StorageRepository? = null,
    ) {
        this.storageRepository = repository
        this.secureStorageRepository = secureStorageRepository
    }

    @JvmOverloads
    fun get(
        key: String,
        namespace: String = DEFAULT_NAMESPACE,
    ): String? {
        return storageRepository?.get(
            key = key,
            namespace = namespace,
        )
    }

    @JvmOverloads
    fun getNamespace(namespace: String = DEFAULT_NAMESPACE): Map<String, *>? {
        return storageRepository?.getNamespace(
            namespace = namespace,
        )
    }

    fun getNamespaces(): List<String> {
        return storageRepository?.getNamespaces().orEmpty()
    }

    @JvmOverloads
    fun getSecure(
        key: String,
        namespace: String = DEFAULT_NAMESPACE,
    ): String? {
        return secureStorageRepository?.get(
            key = key,
            namespace = namespace,
        )
    }

    @JvmOverloads
    fun getSecureNamespace(namespace: String = DEFAULT_NAMESPACE): Map<String, *>? {
        return secureStorageRepository?.getNamespace(
            namespace = namespace,
        )
    }

    fun getSecureNamespaces(): List<String> {
        return secureStorageRepository?.getNamespaces().orEmpty()
    }

    /**
     * A null result means no repository was configured, while Unit means the call was forwarded;
     * the same holds for the other Unit? methods.
     */
    @JvmOverloads
    fun remove(
        key: String,
        namespace: String = DEFAULT_NAMESPACE,
    ): Unit? {
        return storageRepository?.remove(
            key = key,
            namespace = namespace,
        )
    }

    @JvmOverloads
    fun removeNamespace(namespace: String = DEFAULT_NAMESPACE): Unit? {
        return storageRepository?.removeNamespace(
            namespace = namespace,
        )
    }

    @JvmOverloads
    fun removeSecure(
        key: String,
        namespace: String = DEFAULT_NAMESPACE,
    ): Unit? {
        return secureStorageRepository?.remove(
            key = key,
            namespace = namespace,
        )
    }

    @JvmOverloads
    fun removeSecureNamespace(namespace: String = DEFAULT_NAMESPACE): Unit? {
        return secureStorageRepository?.removeNamespace(
            namespace = namespace,
        )
    }

    /**
     * A null value is forwarded as is, so its effect depends on the repository.
     */
    @JvmOverloads
    fun set(
        key: String,
        value: String?,
        namespace: String = DEFAULT_NAMESPACE,
    ): Unit? {
        return storageRepository?.set(
            key = key,
            value = value,
            namespace = namespace,
        )
    }

    @JvmOverloads
    fun setSecure(
        key: String,
        value: String?,
        namespace: String = DEFAULT_NAMESPACE,
    ): Unit? {
        return secureStorageRepository?.set(
            key = key,
            value = value,
            namespace = namespace,
        )
    }

    /**
     * Writes all pairs into one namespace in a single call to the repository.
     */
    @JvmOverloads
    fun set(
        pairs: Map<String, String>,
        namespace: String = DEFAULT_NAMESPACE,
    ): Unit? {
        return storageRepository?.set(
            pairs = pairs,
            namespace = namespace
        )
    }

    @JvmOverloads
    fun setSecure(
        pairs: Map<String, String>,
        namespace: String = DEFAULT_NAMESPACE,
    ): Unit? {
        return secureStorageRepository?.set(
            pairs = pairs,
            namespace = namespace,
        )
    }
}
