// Stand-in for the disk cache's value writer.
package C0

class f_2
