/*
 * Contract for turning query objects and table metadata into SQL strings for one database dialect;
 * Ansi92SQLGenerator implements it, PostgresSQLGenerator extends that, and DBAdapter carries the
 * chosen instance to RelationalAPI.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UpdateQuery;

import java.util.Map;

public interface SQLGenerator {
    String getSQLForSelect(Query query) throws QueryConstructionException;

    String getSQLForInsert(String tableName, Map<String, Object> columnValues) throws QueryConstructionException;

    String getSQLForUpdate(UpdateQuery query) throws QueryConstructionException;

    String getSQLForDelete(DeleteQuery query) throws QueryConstructionException;

    String getSQLForCreateTable(TableDefinition tableDefinition) throws QueryConstructionException;

    String getSQLForIndex(String tableName, IndexDefinition index) throws QueryConstructionException;

    String getSQLForDrop(String tableName, boolean cascade) throws QueryConstructionException;

    String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException;

    /**
     * Maps a table, column or alias name to the form written into SQL; Ansi92SQLGenerator returns
     * it unchanged, while PostgresSQLGenerator quotes three reserved words.
     */
    String getDBSpecificName(String name);
}
