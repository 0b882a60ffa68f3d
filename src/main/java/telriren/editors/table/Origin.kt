package telriren.editors.table

/** Who made an edit. */
enum class Origin { User }
