// Stand-in for the team server platform: a plain, in-memory replacement of the host type that the reports service calls.
package com.ibm.team.repository.common.internal.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IInputArg;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IUUIDField;

/**
 * The values of a feature of the objects a model node reaches (no feature: the item ids of the node, read from the
 * stored references), mapped by a conversion.
 * A comparison matches when any non-null value matches; many-valued features give each element.
 */
public abstract class QueryField implements IField {

	final QueryModel model;
	final String feature;
	final Function<Object, Object> conversion;

	QueryField(QueryModel model, String feature, Function<Object, Object> conversion) {
		this.model = model;
		this.feature = feature;
		this.conversion = conversion;
	}

	static QueryField create(Class<?> type, QueryModel model, String feature) {
		Function<Object, Object> same = Function.identity();
		if (type == IStringField.class)
			return new StringField(model, feature, same);
		if (type == IUUIDField.class)
			return new UUIDField(model, feature, Context::id);
		if (type == IBooleanField.class)
			return new BooleanField(model, feature, same);
		if (type == INumericField.class)
			return new NumericField(model, feature, same);
		if (type == IDateTimeField.class)
			return new DateTimeField(model, feature, same);
		throw new IllegalArgumentException("Unknown field type " + type); //$NON-NLS-1$
	}

	List<Object> values(Context context, Item root) {
		List<Object> values = new ArrayList<>();
		for (Object owner : model.values(context, root, feature != null)) {
			Object value = feature == null ? owner : Context.get(owner, feature);
			if (value instanceof Collection) {
				for (Object element : (Collection<?>) value)
					values.add(element == null ? null : conversion.apply(element));
			} else {
				values.add(value == null ? null : conversion.apply(value));
			}
		}
		return values;
	}

	Object first(Context context, Item root) {
		List<Object> values = values(context, root);
		return values.isEmpty() ? null : values.get(0);
	}

	Predicate any(BiPredicate<Context, Object> test) {
		return new Predicate((context, root) -> {
			for (Object value : values(context, root))
				if (value != null && test.test(context, value))
					return true;
			return false;
		});
	}

	/** Compares each value with the bound or given value (never matching null). */
	Predicate compare(Function<Context, Object> other, IntPredicate accept) {
		return any((context, value) -> {
			Object bound = other.apply(context);
			return bound != null && accept.test(Context.compare(value, bound));
		});
	}

	@Override
	public IPredicate _isNull() {
		return new Predicate((context, root) -> {
			List<Object> values = values(context, root);
			return values.isEmpty() || values.contains(null);
		});
	}

	static final class StringField extends QueryField implements IStringField {
		StringField(QueryModel model, String feature, Function<Object, Object> conversion) {
			super(model, feature, conversion);
		}

		@Override
		public IPredicate _eq(IInputArg value) {
			return any((context, text) -> text.equals(context.argument(value)));
		}

		@Override
		public IPredicate _in(String[] values) {
			Set<String> set = new HashSet<>(Arrays.asList(values));
			return any((context, text) -> set.contains(text));
		}

		@Override
		public IStringField _lower() {
			return new StringField(model, feature, conversion.andThen(text -> text.toString().toLowerCase()));
		}

		@Override
		public INumericField _indexOf(String text) {
			return new NumericField(model, feature, conversion.andThen(value -> Integer.valueOf(value.toString().indexOf(text))));
		}
	}

	static final class NumericField extends QueryField implements INumericField {
		NumericField(QueryModel model, String feature, Function<Object, Object> conversion) {
			super(model, feature, conversion);
		}

		@Override
		public IPredicate _eq(Number value) {
			return compare(context -> value, result -> result == 0);
		}

		@Override
		public IPredicate _notEq(Number value) {
			return compare(context -> value, result -> result != 0);
		}
	}

	static final class BooleanField extends QueryField implements IBooleanField {
		BooleanField(QueryModel model, String feature, Function<Object, Object> conversion) {
			super(model, feature, conversion);
		}

		@Override
		public IPredicate _eq(Boolean value) {
			return any((context, flag) -> flag.equals(value));
		}

		@Override
		public IPredicate _eq(IInputArg value) {
			return any((context, flag) -> flag.equals(context.argument(value)));
		}

		@Override
		public IPredicate _isFalse() {
			return any((context, flag) -> Boolean.FALSE.equals(flag));
		}
	}

	static final class UUIDField extends QueryField implements IUUIDField {
		UUIDField(QueryModel model, String feature, Function<Object, Object> conversion) {
			super(model, feature, conversion);
		}

		@Override
		public IPredicate _eq(IInputArg value) {
			return any((context, id) -> id.equals(Context.id(context.argument(value))));
		}

		@Override
		public IPredicate _in(UUID[] values) {
			Set<UUID> set = new HashSet<>(Arrays.asList(values));
			return any((context, id) -> set.contains(id));
		}
	}

	static final class DateTimeField extends QueryField implements IDateTimeField {
		DateTimeField(QueryModel model, String feature, Function<Object, Object> conversion) {
			super(model, feature, conversion);
		}

		@Override
		public IPredicate _eq(Date value) {
			return compare(context -> value, result -> result == 0);
		}

		@Override
		public IPredicate _gtOrEq(Date value) {
			return compare(context -> value, result -> result >= 0);
		}

		@Override
		public IPredicate _ltOrEq(Date value) {
			return compare(context -> value, result -> result <= 0);
		}

		@Override
		public IPredicate _lt(IInputArg value) {
			return compare(context -> context.argument(value), result -> result < 0);
		}
	}
}
