/*
 * Stand-in for the native window helper library "Helper" that MacMediaProcessor.Helper loads
 * through JNA (on macOS it asks the window server). This one asks an X11 server, through Xlib,
 * on the display named by DISPLAY. No display or no such window gives 0 or an empty rectangle.
 */
#include <pthread.h>
#include <string.h>
#include <X11/Xlib.h>
#include <X11/Xatom.h>
#include <X11/Xutil.h>

/* Matches MacMediaProcessor.Rectangle: four ints, returned by value. */
typedef struct {
    int x, y, width, height;
} Rectangle;

static Display *display;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static XErrorHandler previous;

/* A window that vanished between two requests gives an error, which is ignored here. */
static int ignore_error(Display *d, XErrorEvent *e) {
    return 0;
}

/* Locks, opens the display on first use and installs the error handler; NULL when there is no display. */
static Display *begin(void) {
    pthread_mutex_lock(&lock);
    if (display == NULL) {
        display = XOpenDisplay(NULL);
    }
    if (display == NULL) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    previous = XSetErrorHandler(ignore_error);
    return display;
}

/* Takes the errors of this call's requests, then restores the process's error handler and unlocks. */
static void end(void) {
    XSync(display, False);
    XSetErrorHandler(previous);
    pthread_mutex_unlock(&lock);
}

static int is_viewable(Display *d, Window w) {
    XWindowAttributes attributes;
    return XGetWindowAttributes(d, w, &attributes) && attributes.map_state == IsViewable;
}

/* Whether the window's text property (WM_NAME or _NET_WM_NAME) contains text. */
static int has_title(Display *d, Window w, Atom property, const char *text) {
    Atom type;
    int format, found = 0;
    unsigned long count, after;
    unsigned char *value = NULL;
    if (XGetWindowProperty(d, w, property, 0, 1024, False, AnyPropertyType, &type, &format, &count, &after,
            &value) == Success && value != NULL) {
        found = format == 8 && strstr((char *) value, text) != NULL;
    }
    if (value != NULL) {
        XFree(value);
    }
    return found;
}

/* Whether either part of the window's WM_CLASS (instance or class name) contains text. */
static int has_class(Display *d, Window w, const char *text) {
    XClassHint hint = {NULL, NULL};
    int found = 0;
    if (XGetClassHint(d, w, &hint)) {
        found = (hint.res_name != NULL && strstr(hint.res_name, text) != NULL)
                || (hint.res_class != NULL && strstr(hint.res_class, text) != NULL);
    }
    if (hint.res_name != NULL) {
        XFree(hint.res_name);
    }
    if (hint.res_class != NULL) {
        XFree(hint.res_class);
    }
    return found;
}

static int matches(Display *d, Window w, const char *text, int byClass) {
    if (byClass) {
        return has_class(d, w, text);
    }
    return has_title(d, w, XA_WM_NAME, text)
            || has_title(d, w, XInternAtom(d, "_NET_WM_NAME", False), text);
}

/*
 * Walks the tree below w, topmost windows first, for a viewable window that matches. Top-level
 * windows may sit inside a window manager's frames, so the whole tree is searched.
 */
static Window find(Display *d, Window w, const char *text, int byClass) {
    Window root, parent, *children = NULL, found = 0;
    unsigned int count, i;
    if (!XQueryTree(d, w, &root, &parent, &children, &count)) {
        return 0;
    }
    for (i = count; i > 0 && found == 0; i--) {
        Window child = children[i - 1];
        if (matches(d, child, text, byClass) && is_viewable(d, child)) {
            found = child;
        } else {
            found = find(d, child, text, byClass);
        }
    }
    if (children != NULL) {
        XFree(children);
    }
    return found;
}

static int find_window(const char *text, int byClass) {
    Display *d;
    Window found;
    if (text == NULL || (d = begin()) == NULL) {
        return 0;
    }
    found = find(d, DefaultRootWindow(d), text, byClass);
    end();
    return (int) found;
}

/** The id of a viewable top-level window whose title contains name; 0 when there is none. */
int getWindowId(const char *name) {
    return find_window(name, 0);
}

/** The id of a viewable top-level window whose class (WM_CLASS) contains owner; 0 when there is none. */
int getWindowIdByOwnerName(const char *owner) {
    return find_window(owner, 1);
}

/** The window's position on the screen and its size; all zero when it is not there. */
Rectangle getBounds(int windowId) {
    Rectangle bounds = {0, 0, 0, 0};
    XWindowAttributes attributes;
    Window child;
    int x, y;
    Display *d = windowId != 0 ? begin() : NULL;
    if (d == NULL) {
        return bounds;
    }
    if (XGetWindowAttributes(d, windowId, &attributes)
            && XTranslateCoordinates(d, windowId, DefaultRootWindow(d), 0, 0, &x, &y, &child)) {
        bounds.x = x;
        bounds.y = y;
        bounds.width = attributes.width;
        bounds.height = attributes.height;
    }
    end();
    return bounds;
}

/** Raises the window above its siblings. */
void setFront(int windowId) {
    Display *d = windowId != 0 ? begin() : NULL;
    if (d != NULL) {
        XRaiseWindow(d, windowId);
        end();
    }
}

/** Whether the window is mapped and viewable. */
int isOnScreen(int windowId) {
    Display *d = windowId != 0 ? begin() : NULL;
    int viewable;
    if (d == NULL) {
        return 0;
    }
    viewable = is_viewable(d, windowId);
    end();
    return viewable;
}
