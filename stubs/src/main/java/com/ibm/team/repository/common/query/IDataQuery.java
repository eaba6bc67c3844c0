// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.internal.query.DataQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;

/** A query for rows of selected values (or aggregates of them) of the items that match the filter. */
public interface IDataQuery {
	IFactory FACTORY = DataQuery::new;

	interface IFactory {
		IDataQuery newInstance(IItemQueryModel rootModel);
	}

	/** Sets the filter; null means every item of the type. */
	void filter(IPredicate predicate);

	/** Drops repeated rows. */
	void distinct();

	IInputArg newStringArg();

	/** Adds a column. */
	void select(ISelectionElement element);

	ISelectionElement avg(IField field);

	ISelectionElement max(IField field);

	ISelectionElement min(IField field);

	ISelectionElement sum(IField field);

	/** The number of non-null values. */
	ISelectionElement count(IField field);

	void groupBy(IField field);

	void orderByAsc(IField field);

	void orderByDsc(IField field);
}
