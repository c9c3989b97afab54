/*
 * Orders tables by a depth-first walk over their foreign keys so that master tables come first.
 * Definitions are looked up in MetaDataUtil or taken as given. Keys to tables outside the given
 * set are ignored, and tables are otherwise visited in input order.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersistenceUtil {

    /** The table names ordered so that every table comes after the tables its foreign keys refer to. */
    public static List<String> sortTables(List<String> tableNames) {
        // Keeps the input order and drops repeated names. A name without a definition is placed
        // wherever the walk reaches it.
        Map<String, TableDefinition> defs = new LinkedHashMap<String, TableDefinition>();
        for (String name : tableNames) {
            defs.put(name, MetaDataUtil.getTableDefinitionByName(name));
        }
        return sort(defs);
    }

    static List<TableDefinition> sortDefinitions(List<TableDefinition> tds) {
        Map<String, TableDefinition> defs = new LinkedHashMap<String, TableDefinition>();
        for (TableDefinition td : tds) {
            defs.put(td.getTableName(), td);
        }
        List<TableDefinition> sorted = new ArrayList<TableDefinition>();
        for (String name : sort(defs)) {
            sorted.add(defs.get(name));
        }
        return sorted;
    }

    private static List<String> sort(Map<String, TableDefinition> defs) {
        List<String> sorted = new ArrayList<String>();
        Set<String> visiting = new HashSet<String>();
        for (String name : defs.keySet()) {
            visit(name, defs, sorted, visiting);
        }
        return sorted;
    }

    private static void visit(String name, Map<String, TableDefinition> defs, List<String> sorted, Set<String> visiting) {
        // A table already placed, or one still being walked, is not entered again, which ends
        // cycles. For example, with A -> B and B -> A and input order A, B, the result is B, A.
        if (sorted.contains(name) || !visiting.add(name)) {
            return;
        }
        TableDefinition td = defs.get(name);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (defs.containsKey(fk.getMasterTableName())) {
                    visit(fk.getMasterTableName(), defs, sorted, visiting);
                }
            }
        }
        sorted.add(name);
    }
}
