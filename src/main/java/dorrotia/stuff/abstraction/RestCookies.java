package dorrotia.stuff.abstraction;

/**
 * Has no fields or methods, so cookies get no handling here.
 */
public class RestCookies {

    //todo cookie dumping interface

}
