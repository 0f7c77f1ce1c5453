package pr;

import java.util.List;

/**
 * Stands in for the passport reader SDK's prDoc: the fields of the machine readable zone captured
 * by PassportReader, with only the members ArhCrd121 calls. The MRZ is that of an ID card (3 lines
 * of 30), a TD2 card (2 of 36) or a passport (2 of 44); it is valid when its layout is one of these
 * and the check digits of the document number, birth date and expiry date hold.
 */
public class prDoc {

	// offsets in the joined MRZ: document number, nationality, birth date, sex, expiry date,
	// name start and end
	private static final int[] TD1 = { 5, 45, 30, 37, 38, 60, 90 };
	private static final int[] TD2 = { 36, 46, 49, 56, 57, 5, 36 };
	private static final int[] TD3 = { 44, 54, 57, 64, 65, 5, 44 };

	private final List<String> lines;
	private final String mrz;
	private final int[] layout;

	prDoc(List<String> lines) {
		this.lines = lines;
		String joined = "";
		int[] found = null;
		if (lines != null) {
			for (String line : lines) {
				joined += line.trim();
			}
			int width = lines.isEmpty() ? 0 : lines.get(0).trim().length();
			if (lines.size() == 3 && width == 30 && joined.length() == 90) {
				found = TD1;
			} else if (lines.size() == 2 && width == 36 && joined.length() == 72) {
				found = TD2;
			} else if (lines.size() == 2 && width == 44 && joined.length() == 88) {
				found = TD3;
			}
		}
		mrz = joined;
		layout = found;
	}

	public boolean IsValid() {
		return layout != null && checked(layout[0], 9) && checked(layout[2], 6) && checked(layout[4], 6);
	}

	/**
	 * @return 1001-1003 the MRZ lines, 1101 the name field, 1113 the birth date and 1136 the
	 *         expiry date (yyMMdd and check digit), 1119 nationality, 1120 sex, 1130 the document
	 *         number; null for another field or an unread document
	 */
	public String Field(int id) {
		if (!IsValid()) {
			return null;
		}
		switch (id) {
		case 1001:
		case 1002:
		case 1003:
			return id - 1001 < lines.size() ? lines.get(id - 1001).trim() : null;
		case 1101:
			return mrz.substring(layout[5], layout[6]);
		case 1113:
			return mrz.substring(layout[2], layout[2] + 7);
		case 1119:
			return mrz.substring(layout[1], layout[1] + 3).replace("<", "");
		case 1120:
			return mrz.substring(layout[3], layout[3] + 1);
		case 1130:
			return mrz.substring(layout[0], layout[0] + 9).replace("<", "");
		case 1136:
			return mrz.substring(layout[4], layout[4] + 7);
		}
		return null;
	}

	/**
	 * ICAO 9303 check digit: weights 7, 3, 1; digits count as themselves, A-Z as 10-35, '<' as 0.
	 */
	private boolean checked(int from, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			char c = mrz.charAt(from + i);
			int value = c == '<' ? 0 : Character.isDigit(c) ? c - '0' : c - 'A' + 10;
			sum += value * new int[] { 7, 3, 1 }[i % 3];
		}
		return mrz.charAt(from + length) == (char) ('0' + sum % 10);
	}
}
