/*
 * Converts values between Java types and the forms stored in SQLite: booleans as 1/0 text,
 * decimals as plain strings, dates and times as formatted text, log levels by name and string
 * lists joined with a vertical bar. The two toObjectOf methods read values back by choosing a
 * branch on the target class, toSqlOf writes parameters and rejects null and unknown types,
 * toJpnOf gives a Japanese display name per type, and exact compares two values after mapping the
 * null sentinel to null.
 */
package org.draberen.common.db;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.logging.Level;

import org.draberen.common.Utils;
import org.draberen.common.db.type.ListString;
import org.draberen.common.exception.IllegalValueException;

/**
 * SQLiteへのデータ変換処理です。
 */
public class SqliteConvertor implements DbConverter{
    /**
     * Null stays null and a value already of the target class is returned as is, except the empty
     * string, which falls through to the branches below.
     */
    @Override
    public Object toObjectOf(Class<?> cls, Object obj) {
        if( obj == null ){
            return null;
        } else if( cls.isInstance(obj) && !obj.equals("") ){
            return obj;

        } else if( cls.equals(String.class) ){
            // For a String target an empty string reads as null.
            if( obj.equals("") ) return null;
            else return obj;
        }
        else if( cls.equals(Double.class) ) {
            // Numbers such as Integer are widened; any other value is cast to String and parsed.
            if(obj instanceof Number) return ((Number) obj).doubleValue();
            else return Double.valueOf((String)obj);
        }else if( cls.equals(BigDecimal.class)) {
            return new BigDecimal(obj.toString());
        }
        else if( cls.equals(Boolean.class)) {
            // Expects an Integer: 0 gives false and any other value true.
            return ((Integer)obj) != 0;
        }
        else if(cls.equals(LocalDateTime.class)) {
            // A hyphen selects the "y-M-d H:m:s" form written by toSqlOf, otherwise slashes are
            // expected; single-letter fields accept unpadded values, and seconds are required in
            // both.
            if(obj.toString().contains("-")){
                return LocalDateTime.parse(obj.toString(), DateTimeFormatter.ofPattern("y-M-d H:m:s"));
            }else{
                return LocalDateTime.parse(obj.toString(), DateTimeFormatter.ofPattern("y/M/d H:m:s"));
            }
        }else if(cls.equals(LocalDate.class)) {
            return LocalDate.parse(obj.toString(), DateTimeFormatter.ofPattern("y-M-d"));
        }else if(cls.equals(LocalTime.class)) {
            // Exactly one colon means hours and minutes only; otherwise seconds are expected.
            if(obj.toString().chars().filter(c -> c == ':').count() == 1){
                return LocalTime.parse(obj.toString(), DateTimeFormatter.ofPattern("H:m"));

            }else{
                return LocalTime.parse(obj.toString(), DateTimeFormatter.ofPattern("H:m:s"));
            }
        }else if(cls.equals(Level.class)) {
            return Level.parse(obj.toString());

        }else if(cls.equals(ListString.class)) {
            // An empty string yields an empty list; otherwise splitting on "|" with limit -1 keeps
            // empty items, so "a||b|" gives a, empty, b, empty.
            if(obj.equals("")){
                return new ListString();
            }else{
                return new ListString(Arrays.stream(obj.toString().split("\\|", -1)).toList());
            }
        }
        else return obj;
    }

    @Override
    public Object toObjectOf(Class<?> cls, String str) {
        // Null and empty text both read as null, before any target type is considered.
        if(str == null || str.isEmpty() ){
            return null;

        } else if( cls.equals(String.class) ){ return str; }
        else if( cls.equals(Integer.class) ) {  return Integer.valueOf(str); }
        else if( cls.equals(Double.class) ) {  return Double.valueOf(str); }
        else if( cls.equals(BigDecimal.class)) {        return new BigDecimal(str); }
        else if( cls.equals(Boolean.class)) { return !str.equals("0"); }
        else if(cls.equals(LocalDateTime.class)) {
            // Unlike the Object overload, the slash form here has no seconds: "y/M/d H:m".
            if(str.contains("-")){
                return LocalDateTime.parse(str, DateTimeFormatter.ofPattern("y-M-d H:m:s"));
            }else{
                return LocalDateTime.parse(str, DateTimeFormatter.ofPattern("y/M/d H:m"));
            }
        }else if(cls.equals(LocalDate.class)) {
            // Both hyphen and slash date forms are accepted.
            if(str.contains("-")){
                return LocalDate.parse(str, DateTimeFormatter.ofPattern("y-M-d"));
            }else{
                return LocalDate.parse(str, DateTimeFormatter.ofPattern("y/M/d"));
            }
        }else if(cls.equals(LocalTime.class)) {
            if(str.chars().filter(c -> c == ':').count() == 1){
                return LocalTime.parse(str, DateTimeFormatter.ofPattern("H:m"));

            }else{
                return LocalTime.parse(str, DateTimeFormatter.ofPattern("H:m:s"));
            }
        }else if(cls.equals(Level.class)) {
            return Level.parse(str);

        }else if(cls.equals(ListString.class)) {
            // Same split as the Object overload, but empty text never reaches here, so the result
            // always holds at least one item.
            return new ListString(Arrays.stream(str.split("\\|", -1)).toList());
        }
        else return str;
    }

    @Override
    public Object toSqlOf(Object obj) throws IllegalValueException {
        // Null is refused; a column meant to become NULL has to be written as a literal instead,
        // as the nulls list of updateSql does.
        if( obj == null )
            throw new IllegalValueException("クエリーパラメータには null をセットできません。");
        else if( Integer.class.isAssignableFrom(obj.getClass()) )
            return obj;
        else if( String.class.isAssignableFrom(obj.getClass()) )
            return obj;
        else if( BigDecimal.class.isAssignableFrom(obj.getClass()) )
            return ((BigDecimal)obj).toPlainString();
        else if( Boolean.class.isAssignableFrom(obj.getClass()) )
            return (boolean) obj? "1" : "0";
        else if( Double.class.isAssignableFrom(obj.getClass()) )
            return obj;
        else if( LocalDateTime.class.isAssignableFrom(obj.getClass()) )
            return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                    .format((LocalDateTime)obj);
        else if( LocalDate.class.isAssignableFrom(obj.getClass()) )
            return DateTimeFormatter.ofPattern("yyyy-MM-dd")
                    .format((LocalDate)obj);
        else if( LocalTime.class.isAssignableFrom(obj.getClass()) )
            return DateTimeFormatter.ofPattern("HH:mm:ss")
                    .format((LocalTime)obj);
        else if( Level.class.isAssignableFrom(obj.getClass()))
            return ((Level)obj).getName();
        else if( ListString.class.isAssignableFrom(obj.getClass()) ){
            // Items containing the separator are rejected because reading splits on every bar, so
            // an item "a|b" would come back as two items.
            if( ListString.class.cast(obj)
                    .stream().anyMatch(s -> s.contains("|")) )
                throw new IllegalValueException("ListString型のフィールドには、バーチカルラインはセットできません。");
            // For example, items x and y are stored as "x|y".
            return String.join("|", ListString.class.cast(obj));
        } else
            throw new IllegalValueException(
                    obj.getClass().getName() +
                            " に対するデータベース変換処理が定義されていません。" +
                            Utils.getMethodName(true) +
                            " を確認してください。" );
    }

    @Override
    public String toJpnOf(Class<?> cls) {
        // Unlisted classes get "?".
        if( cls.equals(String.class) ){ return "文字列"; }
        else if( cls.equals(Integer.class) ) {  return "整数"; }
        else if( cls.equals(BigDecimal.class)) {        return "小数を含む精確な数値"; }
        else if( cls.equals(Double.class) ) {  return "小数を含む不正確な数値"; }
        else if( cls.equals(Boolean.class)) { return "オン/オフ"; }
        else if(cls.equals(LocalDateTime.class)) { return "日付と時刻"; }
        else if(cls.equals(LocalDate.class)) { return "日付"; }
        else if(cls.equals(LocalTime.class)) { return "時刻"; }
        else if(cls.equals(Level.class)) { return "エラーレベル"; }
        else if(cls.equals(ListString.class)) { return "文字列リスト"; }
        else return "?";
    }

    @Override
    public <O1> boolean exact(final O1 o1, final O1 o2) {
        // Values equal to the database null sentinel count as null on either side.
        O1 obj1 = isNullAlternate(o1) ? null : o1;
        O1 obj2 = isNullAlternate(o2) ? null : o2;

        // Both null is equal and one null unequal; BigDecimal uses compareTo so 1.0 and 1.00 match
        // despite differing scale, the listed types use equals, and any other type throws
        // IllegalValueException.
        if(     obj1 == null && obj2 == null )
            return true;
        else if(obj1 == null || obj2 == null )
            return false;

        else if( obj1 instanceof BigDecimal )
            return ((BigDecimal) obj1)
                    .compareTo((BigDecimal) obj2) == 0;
        else if( obj1 instanceof String || obj1 instanceof  Integer || obj1 instanceof Double || obj1 instanceof Boolean || obj1 instanceof LocalDateTime
        || obj1 instanceof LocalDate || obj1 instanceof LocalTime || obj1 instanceof Level
        || obj1 instanceof ListString )
            return obj1.equals(obj2);
        else
            throw new IllegalValueException(
                    obj1.getClass().getName() +
                            " に対する比較処理が定義されていません。" +
                            Utils.getMethodName(true) +
                            " を確認してください。" );
    }
}
