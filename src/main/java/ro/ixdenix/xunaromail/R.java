package ro.ixdenix.xunaromail;

public final class R {
    public static final class drawable { public static int logo = 2130968582; private drawable() {} }
    public static final class xml { public static int data_extraction_rules = 2131427328; public static int file_paths = 2131427329; private xml() {} }
    private R() {}
}
