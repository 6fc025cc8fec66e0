package com.obtelin.setup

/** Un nœud de navigation : icône, libellé et description courte. */
internal data class NavNode(val icon: String, val title: String, val hint: String = "")
