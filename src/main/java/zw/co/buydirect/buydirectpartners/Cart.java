/*
 * Shopping cart holding one Item per product id with a quantity, and a parallel list of the
 * distinct products added. Each change calls notifyListeners, which calls every registered
 * listener synchronously on the calling thread.
 */
package zw.co.buydirect.buydirectpartners;

import java.util.ArrayList;

public class Cart {

    public interface IListener {
        public void onCartChanged();
    }

    public static class Item {

        public Product product;
        public int quantity;
        public String variety_id;
        public String variety_title;
        public Brand brand;

        public Item(Product p, Brand b, int qty, String vid, String vt) {
            product = p;
            brand = b;
            quantity = qty;
            variety_title = vt;
            variety_id = vid;
        }

        public double getTotal() {
            // Unit display price times quantity, e.g. 2.50 times 3 gives 7.50.
            return product.getDisplayPrice() * quantity;
        }
    }

    public ArrayList<Item> items = new ArrayList<Item>();
    private ArrayList<IListener> listeners = new ArrayList<IListener>();
    public ArrayList<Product> productsList = new ArrayList<Product>();

    public void addListener(IListener l) {
        listeners.add(l);
    }
    public void removeListener(IListener l) {
        listeners.remove(l);
    }

    public void add(Product p, Brand b, String vid, String vt) {
        // Items match on product id alone; the variety and brand passed in are kept only when a
        // new item is created.
        for (Item i : items) {
            if (i.product.id == p.id) {
                ++i.quantity;
                notifyListeners();
                return;
            }
        }
        items.add(new Item(p, b, 1, vid, vt));
        notifyListeners();
        // Only new products reach productsList, so it holds each product once.
        productsList.add(p);
    }

    public void addWithQuantity(Product p, Brand b, String vid, String vt, Integer qty) {
        for (Item i : items) {
            if (i.product.id == p.id) {
                // A zero or negative qty is added as given.
                i.quantity += qty;
                notifyListeners();
                return;
            }
        }
        items.add(new Item(p, b, qty, vid, vt));
        notifyListeners();
        productsList.add(p);
    }

    public void clear() {
        items.clear();
        notifyListeners();
        productsList.clear();
    }

    public double getTotal() {
        double total = 0;
        for (Item i : items) {
            total += i.getTotal();
        }
        return total;
    }

    public double getCashTotal() {
        double total = 0;
        for (Item i : items) {
            // Only items whose product id is 0 count toward the cash total.
            if (i.product.id==0) total += i.getTotal();
        }
        return total;
    }

    public double getProductTotal(int id) {
        double total = 0;
        for (Item i : items) {
            if (id==i.product.id) total += i.getTotal();
        }
        return total;
    }

    /**
     * Counts units, not lines: two of one product and three of another give 5.
     */
    public int getTotalItems() {
        int n = 0;
        for (Item i : items) {
            n += i.quantity;
        }
        return n;
    }

    public void notifyListeners() {
        for (IListener l : listeners) {
            l.onCartChanged();
        }
    }
}
