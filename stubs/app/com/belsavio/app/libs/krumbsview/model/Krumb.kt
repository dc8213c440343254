// Stand-in for the KrumbsView library: one breadcrumb.
package com.belsavio.app.libs.krumbsview.model

class Krumb(val title: String)
