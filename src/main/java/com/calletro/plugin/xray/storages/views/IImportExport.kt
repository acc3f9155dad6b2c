/*
 * Callback a view uses to request an export; the builder may return null.
 */
package com.calletro.plugin.xray.storages.views

interface IImportExport {
    fun askExport(buildData: () -> Map<String, Any>? )
}
