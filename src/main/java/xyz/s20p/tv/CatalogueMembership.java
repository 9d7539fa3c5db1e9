/*
 * Splits stored strings that may hold list or JSON-like text into an ordered, de-duplicated set of
 * ids, dropping blanks and the literal word null.
 */
package xyz.s20p.tv;

import java.util.LinkedHashSet;
import java.util.Set;

final class CatalogueMembership {
  static Set<String> ids(String... stored) {
    Set<String> values = new LinkedHashSet<>();
    for (String item : stored) {
      if (item == null) continue;
      for (String part : item.split("[\\[\\],\\s\"']+")) {
        if (!part.isEmpty() && !"null".equalsIgnoreCase(part)) values.add(part);
      }
    }
    return values;
  }
}
