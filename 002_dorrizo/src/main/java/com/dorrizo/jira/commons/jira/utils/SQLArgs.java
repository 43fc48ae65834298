/*
 * Mutable holder for the table and column names that describe a join from one table to another. It
 * also holds an optional second join, given by joinFromColumn, joinToColumn and joinCondition, and
 * a free-form type string. It only stores values and builds no SQL, so whichever code in this
 * package reads it decides how the fields combine. The class is package-private.
 */
package com.dorrizo.jira.commons.jira.utils;

/**
 * A class holding the arguments to generate an SQL join between two tables, optionally
 * followed by a second join.
 */
class SQLArgs {

        private String fromTable;
        private String toTable;
        private String fromColumn;
        private String toColumn;
        private String joinToColumn;
        private String joinFromColumn;
        private String joinCondition;
        private String type;

        /**
         * Leaves every field null. Callers fill the fields through the setters.
         */
        public SQLArgs() {}

        /**
         * Parameter order puts joinToColumn before joinFromColumn, the reverse of the field
         * declarations, so arguments must follow this signature. type is not set here and stays
         * null until setType is called.
         */
        public SQLArgs(String fromTable,String toTable,String fromColumn,String toColumn, String joinToColumn, String joinFromColumn, String joincondition) {
            this.fromTable = fromTable;
            this.fromColumn = fromColumn;
            this.toTable = toTable;
            this.toColumn = toColumn;
            this.joinFromColumn = joinFromColumn;
            this.joinToColumn = joinToColumn;
            this.joinCondition = joincondition;

        }

        public String getFromTable() {
            return fromTable;
        }

        public void setFromTable(String fromTable) {
            this.fromTable = fromTable;
        }

        public String getToTable() {
            return toTable;
        }

        public void setToTable(String toTable) {
            this.toTable = toTable;
        }

        public String getFromColumn() {
            return fromColumn;
        }

        public void setFromColumn(String fromColumn) {
            this.fromColumn = fromColumn;
        }

        public String getToColumn() {
            return toColumn;
        }

        public void setToColumn(String toColumn) {
            this.toColumn = toColumn;
        }

        public String getJoinToColumn() {
            return joinToColumn;
        }

        public void setJoinToColumn(String joinToColumn) {
            this.joinToColumn = joinToColumn;
        }

        public String getJoinFromColumn() {
            return joinFromColumn;
        }

        public void setJoinFromColumn(String joinFromColumn) {
            this.joinFromColumn = joinFromColumn;
        }

        public String getJoinCondition() {
            return joinCondition;
        }

        public void setJoinCondition(String joinCondition) {
            this.joinCondition = joinCondition;
        }

        /**
         * Set only through setType. Neither constructor assigns it.
         */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
