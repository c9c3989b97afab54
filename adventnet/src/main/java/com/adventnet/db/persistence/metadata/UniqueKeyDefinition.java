package com.adventnet.db.persistence.metadata;

/** A unique key: a name and its columns, held as an index's are. */
public class UniqueKeyDefinition extends IndexDefinition {
}
