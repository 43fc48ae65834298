/*
 * Holds one process-wide table from routine name to Routine, built lazily on first use and shared
 * by every caller through the static methods at the bottom. The first static call goes through
 * getInstance, which constructs the registry while holding the write lock, and the constructor
 * fills the table with the built-in routines. After that, register and unregister change the table
 * under the write lock, while get, exists and getRoutines read it under the read lock. Lookups
 * report an unknown name as null or false instead of throwing.
 */
package com.dorrizo.sil.lang;

import com.dorrizo.common.sys.TraceFlags;
import com.dorrizo.sil.lang.routines.CallRoutine;
import com.dorrizo.sil.lang.routines.DatabaseAvailable;
import com.dorrizo.sil.lang.routines.EnvRoutine;
import com.dorrizo.sil.lang.routines.HttpGetRoutine;
import com.dorrizo.sil.lang.routines.HttpPostRoutine;
import com.dorrizo.sil.lang.routines.IsNotNullRoutine;
import com.dorrizo.sil.lang.routines.IsNullRoutine;
import com.dorrizo.sil.lang.routines.LogPrintRoutine;
import com.dorrizo.sil.lang.routines.RunSILInlineRoutine;
import com.dorrizo.sil.lang.routines.SQLCallStoredProcedureRoutine;
import com.dorrizo.sil.lang.routines.SQLCallStoredProcedureWithOutParamsRoutine;
import com.dorrizo.sil.lang.routines.SQLRoutine;
import com.dorrizo.sil.lang.routines.SaveURLToFileRoutine;
import com.dorrizo.sil.lang.routines.SendEmailRoutine;
import com.dorrizo.sil.lang.routines.SendHtmlEmailRoutine;
import com.dorrizo.sil.lang.routines.SystemRoutine;
import com.dorrizo.sil.lang.routines.SystemStructRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayAddElementIfNotExistRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayAddElementRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayDeleteElementAtRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayDeleteElementRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayDiffRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayElementExistsRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayFindBinaryRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayFindRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayGetElementRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayIntersectRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayKeysRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArraySetElementRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArraySizeRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArraySortRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayToSetRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArrayUnionRoutine;
import com.dorrizo.sil.lang.routines.arrays.ArraysConcatRoutine;
import com.dorrizo.sil.lang.routines.arrays.CreateSubarrayRoutine;
import com.dorrizo.sil.lang.routines.arrays.ExcludeSubarrayRoutine;
import com.dorrizo.sil.lang.routines.arrays.KeyedArraySortRoutine;
import com.dorrizo.sil.lang.routines.arrays.StructArraySortRoutine;
import com.dorrizo.sil.lang.routines.date.AddMonthRoutine;
import com.dorrizo.sil.lang.routines.date.CurrentDate;
import com.dorrizo.sil.lang.routines.date.DayOfWeekRoutine;
import com.dorrizo.sil.lang.routines.date.DayRoutine;
import com.dorrizo.sil.lang.routines.date.EndOfMonthRoutine;
import com.dorrizo.sil.lang.routines.date.FormatDateRoutine;
import com.dorrizo.sil.lang.routines.date.HourRoutine;
import com.dorrizo.sil.lang.routines.date.MillisToDateRoutine;
import com.dorrizo.sil.lang.routines.date.MillisToIntervalRoutine;
import com.dorrizo.sil.lang.routines.date.MinuteRoutine;
import com.dorrizo.sil.lang.routines.date.MonthNameRoutine;
import com.dorrizo.sil.lang.routines.date.MonthRoutine;
import com.dorrizo.sil.lang.routines.date.ParseDateRoutine;
import com.dorrizo.sil.lang.routines.date.SecondRoutine;
import com.dorrizo.sil.lang.routines.date.StartOfDayRoutine;
import com.dorrizo.sil.lang.routines.date.StartOfMonthRoutine;
import com.dorrizo.sil.lang.routines.date.ToDateRoutine;
import com.dorrizo.sil.lang.routines.date.ToRawWorkingIntervalRoutine;
import com.dorrizo.sil.lang.routines.date.ToTimeZoneRoutine;
import com.dorrizo.sil.lang.routines.date.WeekRoutine;
import com.dorrizo.sil.lang.routines.date.WorkingIntervalRoutine;
import com.dorrizo.sil.lang.routines.date.YearRoutine;
import com.dorrizo.sil.lang.routines.file.CreateDirectoryRoutine;
import com.dorrizo.sil.lang.routines.file.CreateFileRoutine;
import com.dorrizo.sil.lang.routines.file.DeleteFileRoutine;
import com.dorrizo.sil.lang.routines.file.FileContainsRoutine;
import com.dorrizo.sil.lang.routines.file.FileCopyRoutine;
import com.dorrizo.sil.lang.routines.file.FileExistsRoutine;
import com.dorrizo.sil.lang.routines.file.FileSizeRoutine;
import com.dorrizo.sil.lang.routines.file.FindDirectoriesRoutine;
import com.dorrizo.sil.lang.routines.file.FindFilesRoutine;
import com.dorrizo.sil.lang.routines.file.PrintInFileRoutine;
import com.dorrizo.sil.lang.routines.file.ReadFromTextFileRoutine;
import com.dorrizo.sil.lang.routines.ldap.LDAPUserListRoutine;
import com.dorrizo.sil.lang.routines.ldap.LDAPUserRoutine;
import com.dorrizo.sil.lang.routines.ldap.LDAPUserStructRoutine;
import com.dorrizo.sil.lang.routines.math.AbsRoutine;
import com.dorrizo.sil.lang.routines.math.CeilingRoutine;
import com.dorrizo.sil.lang.routines.math.CosRoutine;
import com.dorrizo.sil.lang.routines.math.DegreesRoutine;
import com.dorrizo.sil.lang.routines.math.EnumberRoutine;
import com.dorrizo.sil.lang.routines.math.ExpRoutine;
import com.dorrizo.sil.lang.routines.math.FactRoutine;
import com.dorrizo.sil.lang.routines.math.FloorRoutine;
import com.dorrizo.sil.lang.routines.math.FormatNumberRoutine;
import com.dorrizo.sil.lang.routines.math.LnRoutine;
import com.dorrizo.sil.lang.routines.math.LogRoutine;
import com.dorrizo.sil.lang.routines.math.PiNumberRoutine;
import com.dorrizo.sil.lang.routines.math.PowerRoutine;
import com.dorrizo.sil.lang.routines.math.RadiansRoutine;
import com.dorrizo.sil.lang.routines.math.RandRoutine;
import com.dorrizo.sil.lang.routines.math.RandomIntRoutine;
import com.dorrizo.sil.lang.routines.math.RomanRoutine;
import com.dorrizo.sil.lang.routines.math.RoundRoutine;
import com.dorrizo.sil.lang.routines.math.SignRoutine;
import com.dorrizo.sil.lang.routines.math.SinRoutine;
import com.dorrizo.sil.lang.routines.math.SqrtRoutine;
import com.dorrizo.sil.lang.routines.math.TanRoutine;
import com.dorrizo.sil.lang.routines.math.TruncRoutine;
import com.dorrizo.sil.lang.routines.regex.MatchEndRoutine;
import com.dorrizo.sil.lang.routines.regex.MatchStartRoutine;
import com.dorrizo.sil.lang.routines.regex.MatchTextRoutine;
import com.dorrizo.sil.lang.routines.string.HashRoutine;
import com.dorrizo.sil.lang.routines.string.IsNumberRoutine;
import com.dorrizo.sil.lang.routines.string.StringCharacterCheckRoutine;
import com.dorrizo.sil.lang.routines.string.StringChopRoutine;
import com.dorrizo.sil.lang.routines.string.StringContainsRoutine;
import com.dorrizo.sil.lang.routines.string.StringEndsWithRoutine;
import com.dorrizo.sil.lang.routines.string.StringIndexOfRoutine;
import com.dorrizo.sil.lang.routines.string.StringLastIndexOfRoutine;
import com.dorrizo.sil.lang.routines.string.StringLengthRoutine;
import com.dorrizo.sil.lang.routines.string.StringPrintRoutine;
import com.dorrizo.sil.lang.routines.string.StringRegexRoutine;
import com.dorrizo.sil.lang.routines.string.StringReplaceRoutine;
import com.dorrizo.sil.lang.routines.string.StringSplitRoutine;
import com.dorrizo.sil.lang.routines.string.StringStartsWithRoutine;
import com.dorrizo.sil.lang.routines.string.StringSubstringRoutine;
import com.dorrizo.sil.lang.routines.string.StringToLowerRoutine;
import com.dorrizo.sil.lang.routines.string.StringToUpperRoutine;
import com.dorrizo.sil.lang.routines.string.StringTrimRoutine;
import com.dorrizo.sil.lang.routines.undocumented.InternalWaitRoutine;
import com.dorrizo.sil.lang.routines.undocumented.StackTraceRoutine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The only object is created inside getInstance and kept in the static instance field; callers use
 * the static methods and never see it.
 */
public class RoutineRegistry {

	/**
	 * Stays null until the first static call; it is assigned only inside getInstance and is never
	 * set back to null, so the built-in table is built once.
	 */
	private static RoutineRegistry instance = null;

	/**
	 * Static, so one lock guards both the creation of instance and every later read or change of
	 * the routines map. The read side lets many lookups run at once, while register and unregister
	 * wait for them to finish.
	 */
	private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Keyed by each routine's getName(); as a HashMap, a second routine reporting the same name
	 * replaces the first, and iteration order is unspecified.
	 */
	private Map<String, Routine> routines = new HashMap<String, Routine>();

	/**
	 * Runs only from getInstance while the write lock is held, which is why init can fill the map
	 * through defineRoutine without locking.
	 */
	private RoutineRegistry() {
		init();
	}

	/**
	 * Loads the built-in routines with defineRoutine rather than registerRoutine, because the
	 * calling thread already holds the write lock. Several classes are constructed more than once
	 * with different name strings, for example ArraySizeRoutine with "arraySize" and with "size",
	 * giving a separate instance for each. If two entries here report the same getName(), the
	 * later put replaces the earlier one without error.
	 */
	private void init() {

		defineRoutine(new CallRoutine("call"));
		defineRoutine(new RunSILInlineRoutine("runSILInline"));

		defineRoutine(new EnvRoutine("silEnv"));
		defineRoutine(new SystemRoutine("system"));
		defineRoutine(new SystemStructRoutine("systemStruct"));
		defineRoutine(new DatabaseAvailable("databaseAvailable"));
		defineRoutine(new SQLRoutine("sql"));
		defineRoutine(new SQLCallStoredProcedureRoutine("sqlCallStoredProcedure"));
		defineRoutine(new SQLCallStoredProcedureWithOutParamsRoutine("sqlCallStoredProcedureWithOutParams"));
		defineRoutine(new HttpPostRoutine("httpPost"));
		defineRoutine(new HttpGetRoutine("httpGet"));

		defineRoutine(new IsNullRoutine("isNull"));
		defineRoutine(new IsNotNullRoutine("isNotNull"));
		defineRoutine(new LogPrintRoutine("logPrint"));

		defineRoutine(new SendEmailRoutine("sendEmailFrom"));
		defineRoutine(new SendEmailRoutine("sendEmail"));
		defineRoutine(new SendHtmlEmailRoutine("sendHtmlEmail"));
		defineRoutine(new SaveURLToFileRoutine("saveURLToFile"));

		defineRoutine(new ArraySizeRoutine("arraySize"));
		defineRoutine(new ArraySizeRoutine("size"));
		defineRoutine(new ArrayGetElementRoutine("arrayGetElement"));
		defineRoutine(new ArrayGetElementRoutine("getElement"));
		defineRoutine(new ArraySetElementRoutine("arraySetElement"));
		defineRoutine(new ArraySetElementRoutine("setElement"));
		defineRoutine(new ArrayDeleteElementRoutine("arrayDeleteElement"));
		defineRoutine(new ArrayDeleteElementRoutine("deleteElement"));
		defineRoutine(new ArrayDeleteElementAtRoutine("arrayDeleteElementAt"));
		defineRoutine(new ArrayDeleteElementAtRoutine("deleteElementAt"));
		defineRoutine(new ArraysConcatRoutine("arraysConcat"));
		defineRoutine(new ArrayAddElementRoutine("arrayAddElement"));
		defineRoutine(new ArrayAddElementRoutine("addElement"));
		defineRoutine(new ArrayAddElementIfNotExistRoutine("arrayAddElementIfNotExist"));
		defineRoutine(new ArrayAddElementIfNotExistRoutine("addElementIfNotExist"));
		defineRoutine(new ArrayElementExistsRoutine("arrayElementExists"));
		defineRoutine(new ArrayElementExistsRoutine("elementExists"));
		defineRoutine(new ArrayKeysRoutine("arrayKeys"));
		defineRoutine(new ArrayToSetRoutine("arrayToSet"));
		defineRoutine(new ArrayIntersectRoutine("arrayIntersect"));
		defineRoutine(new ArrayUnionRoutine("arrayUnion"));
		defineRoutine(new ArrayDiffRoutine("arrayDiff"));
		defineRoutine(new ArraySortRoutine("arraySort"));
		defineRoutine(new ArrayFindRoutine("arrayFind"));
		defineRoutine(new ArrayFindBinaryRoutine("arrayFindBinary"));
		defineRoutine(new KeyedArraySortRoutine("arrayKeySort"));
		defineRoutine(new StructArraySortRoutine("arrayStructSort"));
		defineRoutine(new CreateSubarrayRoutine("subarray"));
		defineRoutine(new ExcludeSubarrayRoutine("excludeSubarray"));

		defineRoutine(new CurrentDate("currentDate"));
		defineRoutine(new HourRoutine("hour"));
		defineRoutine(new MinuteRoutine("minute"));
		defineRoutine(new WeekRoutine("week"));
		defineRoutine(new SecondRoutine("second"));
		defineRoutine(new DayRoutine("day"));
		defineRoutine(new DayOfWeekRoutine("dayOfWeek"));
		defineRoutine(new MonthRoutine("month"));
		defineRoutine(new MonthNameRoutine("monthName"));
		defineRoutine(new YearRoutine("year"));
		defineRoutine(new StartOfDayRoutine("startOfDay"));
		defineRoutine(new StartOfMonthRoutine("startOfMonth"));
		defineRoutine(new EndOfMonthRoutine("endOfMonth"));
		defineRoutine(new AddMonthRoutine("addMonths"));
		defineRoutine(new ToDateRoutine("toDate"));
		defineRoutine(new ToTimeZoneRoutine("toTimeZone"));
		defineRoutine(new MillisToDateRoutine("millisToDate"));
		defineRoutine(new MillisToIntervalRoutine("millisToInterval"));
		defineRoutine(new ParseDateRoutine("parseDate"));
		defineRoutine(new FormatDateRoutine("formatDate"));
		defineRoutine(new ToRawWorkingIntervalRoutine("toRawWorkingInterval"));
		defineRoutine(new WorkingIntervalRoutine("getWorkingInterval"));

		defineRoutine(new FileCopyRoutine("fileCopy"));
		defineRoutine(new DeleteFileRoutine("deleteFile"));
		// One class serves two names through the second argument: false is passed for "fileExists"
		// and true for "directoryExists".
		defineRoutine(new FileExistsRoutine("fileExists", false));
		defineRoutine(new FileExistsRoutine("directoryExists", true));
		defineRoutine(new CreateDirectoryRoutine("createDirectory"));
		defineRoutine(new FileContainsRoutine("fileContains"));
		defineRoutine(new FindDirectoriesRoutine("findDirectories"));
		defineRoutine(new FindFilesRoutine("findFiles"));
		defineRoutine(new ReadFromTextFileRoutine("readFromTextFile"));
		defineRoutine(new FileSizeRoutine("fileSize"));
		defineRoutine(new CreateFileRoutine("createFile"));

		defineRoutine(new AbsRoutine("abs"));
		defineRoutine(new CosRoutine("cos"));
		defineRoutine(new DegreesRoutine("degrees"));
		defineRoutine(new EnumberRoutine("e"));
		defineRoutine(new ExpRoutine("exp"));
		defineRoutine(new FactRoutine("fact"));
		defineRoutine(new FormatNumberRoutine("formatNumber"));
		defineRoutine(new LnRoutine("ln"));
		defineRoutine(new LogRoutine("log"));
		defineRoutine(new PiNumberRoutine("pi"));
		defineRoutine(new PowerRoutine("power"));
		defineRoutine(new RadiansRoutine("radians"));
		defineRoutine(new RandRoutine("rand"));
		defineRoutine(new RandomIntRoutine("random"));
		defineRoutine(new RomanRoutine("roman"));
		defineRoutine(new CeilingRoutine("ceiling"));
		defineRoutine(new FloorRoutine("floor"));
		defineRoutine(new RoundRoutine("round"));
		defineRoutine(new SignRoutine("sign"));
		defineRoutine(new SinRoutine("sin"));
		defineRoutine(new SqrtRoutine("sqrt"));
		defineRoutine(new TanRoutine("tan"));
		defineRoutine(new TruncRoutine("trunc"));

		defineRoutine(new MatchStartRoutine("matchStart"));
		defineRoutine(new MatchEndRoutine("matchEnd"));
		defineRoutine(new MatchTextRoutine("matchText"));

		defineRoutine(new StringChopRoutine("chop"));
		defineRoutine(new StringContainsRoutine("contains"));
		defineRoutine(new StringEndsWithRoutine("endsWith"));
		defineRoutine(new StringIndexOfRoutine("indexOf"));
		defineRoutine(new StringLastIndexOfRoutine("lastIndexOf"));
		defineRoutine(new StringLengthRoutine("length"));
		defineRoutine(new StringStartsWithRoutine("startsWith"));
		defineRoutine(new StringSubstringRoutine("substring"));
		defineRoutine(new StringReplaceRoutine("replace"));
		defineRoutine(new StringPrintRoutine("print"));
		defineRoutine(new PrintInFileRoutine("printInFile"));
		defineRoutine(new StringTrimRoutine("trim"));
		defineRoutine(new StringRegexRoutine("matches"));
		defineRoutine(new HashRoutine("hashString"));
		defineRoutine(new StringToLowerRoutine("toLower"));
		defineRoutine(new StringToUpperRoutine("toUpper"));
		defineRoutine(new StringSplitRoutine("split"));
		defineRoutine(new IsNumberRoutine("isNumeric"));

		defineRoutine(new LDAPUserRoutine("ldapUserRecord"));
		defineRoutine(new LDAPUserRoutine("ldapUserAttr"));
		defineRoutine(new LDAPUserListRoutine("ldapUserList"));
		defineRoutine(new LDAPUserStructRoutine("ldapUserStruct"));

		// Adds one StringCharacterCheckRoutine per CharMatcher constant, built from the constant
		// rather than a literal name, so a constant added to that enum adds a routine with no
		// change to this method.
		for (StringCharacterCheckRoutine.CharMatcher cm : StringCharacterCheckRoutine.CharMatcher.values()) {
			defineRoutine(new StringCharacterCheckRoutine(cm));
		}

		// The trace flag is read once, when the registry is built; setting or clearing it later
		// does not add or remove these two routines, although register and unregister still can.
		if (TraceFlags.isSet("undocumented.routines")) {
			defineRoutine(new InternalWaitRoutine("internalWait"));
			defineRoutine(new StackTraceRoutine("internalStackTrace"));
		}
	}

	/**
	 * Lazily creates the single registry with double-checked locking on the read-write lock. A
	 * ReentrantReadWriteLock cannot upgrade a held read lock to a write lock, so the read lock is
	 * dropped before the write lock is taken, and the instance is tested again once the write lock
	 * is held.
	 */
	private static RoutineRegistry getInstance() {
		lock.readLock().lock();

		try {
			if (instance == null) {
				// Releasing the read hold first is required: requesting the write lock while this
				// thread still holds a read lock would block forever.
				lock.readLock().unlock();
				lock.writeLock().lock();
				try {
					// Second check: another thread may have built the registry between the read
					// unlock and the write lock above.
					if (instance == null) {
						RoutineRegistry.instance = new RoutineRegistry();
					}
				} finally {
					// downgrade
					lock.readLock().lock();
					// Taking the read lock before dropping the write lock is the allowed
					// downgrade, and it leaves exactly one read hold for the outer finally even if
					// the constructor threw. Traced on the creating path: read 1, then read 0 and
					// write 1, then read 1 and write 1, then read 1 and write 0, then read 0 after
					// the outer finally.
					lock.writeLock().unlock();
				}
			}
		} finally {
			// On every path this releases the single read hold the method holds at this point,
			// whether or not it created the instance.
			lock.readLock().unlock();
		}

		// Returns the stored reference, which stays the same object for every later call.
		return RoutineRegistry.instance;
	}

	/**
	 * Adds or replaces a routine after start-up while holding the write lock, which waits for
	 * reads in progress. Any routine already under that name, built-in or added later, is
	 * overwritten without error.
	 */
	private void registerRoutine(Routine r) {
		lock.writeLock().lock();

		try {
			defineRoutine(r);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Unlocked put shared by init and registerRoutine; every caller must already hold the write
	 * lock.
	 */
	private void defineRoutine(Routine r) {
		routines.put(r.getName(), r);
	}

	/**
	 * Removes whatever routine is under the given name; an unknown name leaves the map unchanged,
	 * and built-in names can be removed like any other.
	 */
	private void unregisterRoutine(String rName) {
		lock.writeLock().lock();

		try {
			routines.remove(rName);
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Copies the values into a new list while the read lock is held, so the caller gets a snapshot
	 * that later register or unregister calls do not change. The copy is wrapped as unmodifiable,
	 * and its order follows the HashMap, so callers should not rely on it.
	 */
	private List<Routine> getRoutinesList() {
		lock.readLock().lock();

		try {
			List<Routine> rtn = new ArrayList<Routine>();

			// Reads instance.routines, which is this same object's map, because the only caller
			// reaches this method through getInstance.
			rtn.addAll(instance.routines.values());

			return Collections.unmodifiableList(rtn);
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Returns null when no routine has that name; under the read lock several lookups can run
	 * together while any write waits.
	 */
	private Routine getRoutine(String rName) {
		lock.readLock().lock();

		try {
			return routines.get(rName);

		} finally {
			lock.readLock().unlock();
		}

	}

	/**
	 * Each public entry point calls getInstance first, so the first call to any of them builds the
	 * built-in table.
	 */
	public static void register(Routine r) {
		RoutineRegistry.getInstance().registerRoutine(r);
	}

	/**
	 * Removes by r.getName(), so whatever routine currently holds that name is removed, even a
	 * different instance from r.
	 */
	public static void unregister(Routine r) {
		RoutineRegistry.getInstance().unregisterRoutine(r.getName());
	}

	public static void unregister(String rName) {
		RoutineRegistry.getInstance().unregisterRoutine(rName);
	}

	/**
	 * Gives an unmodifiable snapshot; see getRoutinesList.
	 */
	public static List<Routine> getRoutines() {
		return RoutineRegistry.getInstance().getRoutinesList();
	}

	/**
	 * True only when get finds a routine. The answer can change before the caller acts on it if
	 * another thread registers or unregisters that name.
	 */
	public static boolean exists(String name) {
		return (null != get(name));
	}

	/**
	 * Returns null for unknown names; RoutineResolver.getRoutine is the variant that throws
	 * instead.
	 */
	public static Routine get(String name) {
		return RoutineRegistry.getInstance().getRoutine(name);
	}

}
