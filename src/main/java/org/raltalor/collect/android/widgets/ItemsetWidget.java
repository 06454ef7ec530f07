/*
 * Builds a single-choice radio list whose choices come from a CSV file instead of the form, read
 * once at construction. csvFile finds the file through the cascading-select ids kept by the form
 * entry screen. QUERY splits the query attribute into a list name and filter conditions, and
 * filterValue turns each condition into a value. parseCsv and matches then pick the rows, and the
 * resulting choices go to the SelectOneWidget constructor. Any failure on the way leaves the
 * question with an empty or shorter list instead of stopping the screen.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.widget.RadioButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.javarosa.core.model.Constants;
import org.javarosa.core.model.SelectChoice;
import org.javarosa.core.model.data.IAnswerData;
import org.javarosa.core.model.data.StringData;
import org.javarosa.core.model.instance.TreeElement;
import org.javarosa.core.model.instance.TreeReference;
import org.javarosa.form.api.FormEntryPrompt;
import org.javarosa.model.xform.XPathReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.application.Collect;
import org.syterio.taro.commons.application.logs.TaroLoggerManager;
import org.syterio.taro.commons.security.Security;

/**
 * Single choice answer whose choices come from the cascading-select CSV of the question (a
 * select, or a text input, with a "query" attribute).
 * <p>
 * The question's "query" attribute reads {@code instance('list')/root/item[column=/path/to/question and ...]}.
 * The CSV (stored encrypted as {@code <cascading select id>.csv}) has a header row naming its
 * columns: {@code list_name}, {@code name} (the choice value), {@code label} and one column per
 * filter. A row is a choice when its list_name is the query's list and each filter column equals
 * the current answer of the question the filter names.
 */
public class ItemsetWidget extends SelectOneWidget {

    private static final String TAG = ItemsetWidget.class.getSimpleName();
    /**
     * Group 1 is the instance name between the quotes. Group 2, when brackets follow, is
     * everything between the first "[" and the last "]". For
     * instance('cities')/root/item[state=/data/state and kind='big'] it gives "cities" and
     * "state=/data/state and kind='big'". Without brackets group 2 is null and only the list name
     * filters.
     */
    private static final Pattern QUERY = Pattern.compile("instance\\('([^']*)'\\)[^\\[]*(?:\\[(.*)\\])?");

    public ItemsetWidget(Context context, FormEntryPrompt prompt) {
        // loadChoices is static because it must run before the super constructor, which builds one
        // radio button per returned choice.
        super(context, prompt, loadChoices(context, prompt));
    }

    public List<RadioButton> getButtons() {
        return buttons;
    }

    /**
     * A select question gets the choice; a text question (an input with a query) its value.
     */
    @Override
    public IAnswerData getAnswer() {
        // For a question whose data type is not a choice, the picked choice's value is wrapped as
        // plain text, so the instance stores the value string instead of a selection.
        IAnswerData answer = super.getAnswer();
        return answer == null || mPrompt.getDataType() == Constants.DATATYPE_CHOICE
                ? answer : new StringData(answer.uncast().getString());
    }

    private static List<SelectChoice> loadChoices(Context context, FormEntryPrompt prompt) {
        List<SelectChoice> choices = new ArrayList<SelectChoice>();
        try {
            File csv = csvFile(context, prompt);
            Matcher query = QUERY.matcher(prompt.getFormElement().getAdditionalAttribute(null, "query"));
            if (csv == null || !query.find()) {
                return choices;
            }
            // An empty file gives no rows, so rows.get(0) throws and the catch below turns that
            // into an empty list.
            List<String[]> rows = parseCsv(new String(Security.getInstance().getEncryptor()
                    .decryptFileToByteArray(csv, false), "UTF-8"));
            List<String> header = Arrays.asList(rows.get(0));
            List<String[]> filters = new ArrayList<String[]>();
            filters.add(new String[] {"list_name", query.group(1)});
            if (query.group(2) != null) {
                // Conditions are split only on "and" with whitespace around it, and each condition
                // at its first "=". With the example above the filters become list_name=cities,
                // state=the current answer at /data/state, and kind=big. A condition without "="
                // throws and is caught below.
                for (String condition : query.group(2).split("\\s+and\\s+")) {
                    String[] parts = condition.split("=", 2);
                    filters.add(new String[] {parts[0].trim(), filterValue(prompt, parts[1].trim())});
                }
            }
            int nameColumn = header.indexOf("name");
            int labelColumn = header.indexOf("label");
            // Rows shorter than the header, such as a blank line in the middle of the file, are
            // skipped so every header index is in range.
            for (String[] row : rows.subList(1, rows.size())) {
                if (row.length >= header.size() && matches(header, row, filters)) {
                    SelectChoice choice = new SelectChoice(null, row[labelColumn], row[nameColumn], false);
                    choice.setIndex(choices.size());
                    choices.add(choice);
                }
            }
        } catch (IOException | RuntimeException e) {
            TaroLoggerManager.getLogger().logException(TAG, e);
        }
        return choices;
    }

    /**
     * The CSV of the question's cascading select, found by the question name or else by the name
     * of the group holding it.
     */
    private static File csvFile(Context context, FormEntryPrompt prompt) {
        Map<String, String> ids = context instanceof FormEntryActivity
                ? ((FormEntryActivity) context).getCascadingSelectIds() : null;
        if (ids == null) {
            return null;
        }
        // A reference such as /data/group/question splits into "", "data", "group", "question", so
        // "question" is tried first and then "group".
        String[] path = prompt.getQuestion().getBind().getReference().toString().split("/");
        String id = ids.get(path[path.length - 1]);
        if (id == null && path.length > 1) {
            id = ids.get(path[path.length - 2]);
        }
        return id == null ? null : new File(Collect.CASCADING_SELECTS_PATH + "/" + id + ".csv");
    }

    /**
     * A quoted literal, or the current answer of the question at the given path.
     */
    private static String filterValue(FormEntryPrompt prompt, String expression) {
        // Quotes are removed by dropping the first and last character, so 'big' gives big; the
        // closing character is not checked.
        if (expression.startsWith("'") || expression.startsWith("\"")) {
            return expression.substring(1, expression.length() - 1);
        }
        // A relative path is made absolute against the question's own position, so inside a repeat
        // it reaches the answer in the same repeat instance.
        TreeReference reference = ((TreeReference) new XPathReference(expression).getReference())
                .contextualize(prompt.getIndex().getReference());
        TreeElement element = Collect.getInstance().getFormController().getFormDef().getMainInstance()
                .resolveReference(reference);
        IAnswerData value = element == null ? null : element.getValue();
        // Null when the path resolves to nothing or is unanswered; such a filter then rejects
        // every row, since no cell equals null.
        return value == null ? null : value.uncast().getString();
    }

    /**
     * A row matches only when every filter whose column exists in the header equals that cell
     * exactly. Filters naming a column the header lacks are ignored.
     */
    private static boolean matches(List<String> header, String[] row, List<String[]> filters) {
        for (String[] filter : filters) {
            int column = header.indexOf(filter[0]);
            if (column >= 0 && !row[column].equals(filter[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits CSV text into rows of fields; fields may be quoted with double quotes.
     */
    private static List<String[]> parseCsv(String text) {
        // A single pass in which quoted tells whether the reader is inside double quotes, where
        // commas and line breaks are kept as text.
        List<String[]> rows = new ArrayList<String[]>();
        List<String> fields = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                // Inside quotes a doubled quote is one literal quote, so "b,""c""" reads as b,"c".
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    field.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                fields.add(field.toString());
                field.setLength(0);
                rows.add(fields.toArray(new String[fields.size()]));
                fields.clear();
            } else {
                field.append(c);
            }
        }
        // Keeps a last row that has no trailing line break; a file ending in a line break adds no
        // empty row.
        if (field.length() > 0 || !fields.isEmpty()) {
            fields.add(field.toString());
            rows.add(fields.toArray(new String[fields.size()]));
        }
        return rows;
    }
}
